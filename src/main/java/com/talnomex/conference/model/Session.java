/*
 * Holds one schedule row: title, subtitle, favourite flag, start and end dates, address, speaker
 * ids and a question count. The nine-argument constructor sets all of these but category, which
 * stays false until setCategory, so a category row is marked only through that setter. Title and
 * both dates can be changed later; the other fields are fixed once built.
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.List;

/**
 * One session of the schedule; a category row stands for a day or time-slot header.
 */
public class Session {

	int id;
	String title = "";
	String subtitle = "";
	boolean favourite;
	/**
	 * startDate and endDate are null under the no-argument constructor.
	 */
	Date startDate;
	Date endDate;
	String address = "";
	/**
	 * The constructor stores the list reference it is given, so later changes to that list show
	 * here; it is null under the no-argument constructor.
	 */
	List<Integer> speakersIds;
	/**
	 * A count of questions, not the question objects themselves.
	 */
	int questions;
	boolean category;

	public Session(int id, String title, String subtitle, boolean favourite,
			Date startDate, Date endDate, String address,
			List<Integer> speakersIds, int questions) {
		super();
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.favourite = favourite;
		this.startDate = startDate;
		this.endDate = endDate;
		this.address = address;
		this.speakersIds = speakersIds;
		this.questions = questions;
	}

	public Session() {
		super();
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getAddress() {
		return address;
	}

	public List<Integer> getSpeakersIds() {
		return speakersIds;
	}

	public int getQuestions() {
		return questions;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

}
