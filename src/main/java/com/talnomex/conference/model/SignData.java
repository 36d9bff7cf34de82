package com.talnomex.conference.model;

/**
 * The signed-in user's id and token, as the sign-in services return them.
 */
public class SignData {

	int id;
	String token;

	public SignData() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
