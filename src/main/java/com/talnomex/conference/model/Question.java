/*
 * Carries one asked question with its age in seconds, its text, its vote count, the viewer's own
 * vote and the asking person. id, votes and myVote can change after construction, while
 * secondsago, message and person are set only by the six-argument constructor.
 */
package com.talnomex.conference.model;

/**
 * A question asked at a session, with its votes and the asking person.
 */
public class Question {

	int id;
	long secondsago;
	String message = "";
	int votes;
	int myVote;
	Person person;

	/**
	 * Under this constructor person is null and message is empty.
	 */
	public Question() {
		super();
	}

	public Question(int id, long secondsago, String message, int votes, int myVote, Person person) {
		super();
		this.id = id;
		this.secondsago = secondsago;
		this.message = message;
		this.votes = votes;
		this.myVote = myVote;
		this.person = person;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getSecondsago() {
		return secondsago;
	}

	public String getMessage() {
		return message;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public int getMyVote() {
		return myVote;
	}

	public void setMyVote(int myVote) {
		this.myVote = myVote;
	}

	public Person getPerson() {
		return person;
	}

}
