/*
 * Carries one configured event as a mutable bean: an object is created empty and filled through
 * its setters, and every field except version has a getter. Fields left unset keep Java defaults,
 * which means null strings and a null date, zero numbers, and false for usePin.
 */
package com.talnomex.conference.model;

import java.util.Date;

/**
 * One event of a client's configuration: its token, API version, title, colour and PIN rule.
 */
public class ConfigEvent {

	int id;
	int version;
	String token;
	String apiVersion;
	String title;
	int color;
	/**
	 * usePin starts false, so an event whose value was never set reads as not using a PIN.
	 */
	boolean usePin;
	String menuTitle;
	int iconTimestamp;
	Date startDate;
	String place;

	public ConfigEvent() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isUsePin() {
		return usePin;
	}

	public void setUsePin(boolean usePin) {
		this.usePin = usePin;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public int getIconTimestamp() {
		return iconTimestamp;
	}

	public void setIconTimestamp(int iconTimestamp) {
		this.iconTimestamp = iconTimestamp;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

}
