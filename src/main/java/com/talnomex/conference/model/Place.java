/*
 * Holds one place's data as plain fields with getters and setters; every String field starts as an
 * empty string rather than null, so a Place filled only in part still returns "" for the fields
 * left unset.
 */
package com.talnomex.conference.model;

/**
 * One place of the event, with its address, position and contact details.
 */
public class Place {

	/**
	 * id stays 0 until setId is called.
	 */
	int id;
	String name = "";
	String description = "";
	String address = "";
	/**
	 * Latitude and longitude are kept as text; nothing in this class parses or range-checks them.
	 */
	String lat = "";
	String lon = "";
	String email = "";
	String phone = "";
	String url = "";

	public Place() {
		super();
	}

	public int getId() {
		return id;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
