package com.talnomex.conference.model;

/**
 * The code and message of a server's error reply.
 */
public class ConnectionError {

	int code;
	String message;

	public ConnectionError() {
		super();
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
