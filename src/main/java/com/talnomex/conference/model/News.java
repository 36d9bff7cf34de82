/*
 * Holds one news item's date and content, both starting as empty strings; the date is kept as text
 * and is not parsed.
 */
package com.talnomex.conference.model;

/**
 * One piece of the event's news.
 */
public class News {

	String date = "";
	String content = "";

	public News() {
		super();
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
