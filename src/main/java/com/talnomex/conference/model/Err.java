package com.talnomex.conference.model;

/**
 * The code and message of a failed reply; code 3 means the session is no longer valid.
 */
public class Err {

	int code;
	String message;

	public Err(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

}
