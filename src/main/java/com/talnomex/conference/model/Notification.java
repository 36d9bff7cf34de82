/*
 * Carries the fields of a push message. Which fields matter depends on type, and the rest keep
 * their defaults.
 */
package com.talnomex.conference.model;

/**
 * A push message: a private message (type 1), a question update (type 2) or news (type 3).
 */
public class Notification {

	/**
	 * type holds the kinds listed above, but no value is checked, so any int can be stored.
	 */
	int type;
	int personId;
	/**
	 * Strings start empty and numbers start at zero, so a notification read before its setters run
	 * returns no nulls.
	 */
	String personName = "";
	String messageBody = "";
	int imageTimestamp;
	int sessionId;
	int questionType;
	String body = "";
	int newsId;

	public Notification() {
		super();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public void setImageTimestamp(int imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

}
