/*
 * Pairs a question's id and text with an int answer; all three fields have setters, and text
 * starts empty under the no-argument constructor.
 */
package com.talnomex.conference.model;

/**
 * A feedback question answered on a scale.
 */
public class QuestionClosed {

	int id;
	String text = "";
	/**
	 * answer is 0 until it is set.
	 */
	int answer;

	public QuestionClosed() {
		super();
	}

	public QuestionClosed(int id, String text, int answer) {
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

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}

}
