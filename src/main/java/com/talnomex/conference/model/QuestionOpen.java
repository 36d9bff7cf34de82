/*
 * Pairs a question's id and text with a String answer; both strings start empty under the
 * no-argument constructor, so an unanswered question returns "" rather than null.
 */
package com.talnomex.conference.model;

/**
 * A feedback question answered in words.
 */
public class QuestionOpen {

	int id;
	String text = "";
	String answer = "";

	public QuestionOpen() {
		super();
	}

	public QuestionOpen(int id, String text, String answer) {
		super();
		this.id = id;
		this.text = text;
		this.answer = answer;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
