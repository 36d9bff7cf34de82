/*
 * Bundles the event's about texts with its place, contact and sponsor lists, all filled through
 * setters.
 */
package com.talnomex.conference.model;

import java.util.List;

/**
 * The event's about text, places, contacts and sponsors.
 */
public class EventInfo {

	/**
	 * The four texts start as empty strings and read as null only if they are set to null; the
	 * three lists stay null until they are set.
	 */
	String title = "";
	String details = "";
	String placesInfo = "";
	String contactInfo = "";
	List<Place> places;
	List<Contact> contacts;
	/**
	 * Sponsors are kept as a list of lists, in whatever grouping and order the setter's caller
	 * built.
	 */
	List<List<Sponsor>> leadSponsors;

	public EventInfo() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getPlacesInfo() {
		return placesInfo;
	}

	public void setPlacesInfo(String placesInfo) {
		this.placesInfo = placesInfo;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public List<List<Sponsor>> getLeadSponsors() {
		return leadSponsors;
	}

	public void setLeadSponsors(List<List<Sponsor>> leadSponsors) {
		this.leadSponsors = leadSponsors;
	}

}
