/*
 * Holds one chat message: an id, its age in seconds, whether it was sent to the current user, and
 * the text.
 */
package com.talnomex.conference.model;

import com.jalvito.util.Util;

public class Message {

	int id;
	long secondsAgo;
	boolean toMe;
	String message;

	/**
	 * Only this constructor passes the text through Util.getStringFromHtml; setMessage stores the
	 * text exactly as given.
	 */
	public Message(int id, long secondsAgo, boolean toMe, String message) {
		this.id = id;
		this.secondsAgo = secondsAgo;
		this.toMe = toMe;
		this.message = Util.getStringFromHtml(message);
	}

	public Message() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}

	public void setSecondsAgo(long secondsAgo) {
		this.secondsAgo = secondsAgo;
	}

	public boolean isToMe() {
		return toMe;
	}

	public void setToMe(boolean toMe) {
		this.toMe = toMe;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
