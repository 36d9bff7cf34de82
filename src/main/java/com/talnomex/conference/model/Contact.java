/*
 * Holds one contact's name, e-mail and phone, which are set through setters after the no-argument
 * constructor.
 */
package com.talnomex.conference.model;

/**
 * One contact person of the event.
 */
public class Contact {

	int id;
	/**
	 * These text fields start empty rather than null, so a contact that was never filled in still
	 * reads as empty text.
	 */
	String name = "";
	String email = "";
	String phone = "";

	public Contact() {
		super();
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
