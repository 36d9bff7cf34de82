/*
 * Plain data holder for one conversation: how many seconds ago it happened, an integer status, the
 * message text and the Person it is with. Values come in through the full constructor or the
 * setters, with no checks.
 */
package com.talnomex.conference.model;

public class Conversation {
	long secondsAgo;
	int status;
	String message;
	Person with;
	
	public Conversation(long secondsAgo, int status, String message, Person with) {
		super();
		this.secondsAgo = secondsAgo;
		this.status = status;
		this.message = message;
		this.with = with;
	}
	
	public Conversation() {
	}
	
	public long getSecondsAgo() {
		return secondsAgo;
	}
	public void setSecondsAgo(long secondsAgo) {
		this.secondsAgo = secondsAgo;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Person getWith() {
		return with;
	}
	public void setWith(Person with) {
		this.with = with;
	}
	
	
}
