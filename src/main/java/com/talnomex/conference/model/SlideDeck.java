/*
 * Links a slide id to a session id, optionally holding the Session object and a flag marking the
 * entry as a category.
 */
package com.talnomex.conference.model;

public class SlideDeck {

	int slideId;
	int sessionId;
	boolean isCategory;
	
	Session session;
	
	public SlideDeck(int slideId, int sessionId, Session session, boolean isCategory) {
		super();
		this.slideId = slideId;
		this.sessionId = sessionId;
		this.session = session;
		this.isCategory = isCategory;
	}
	
	
	/**
	 * Leaves session null and isCategory false, so callers using this form must not assume
	 * getSession returns a value.
	 */
	public SlideDeck(int slideId, int sessionId) {
		this.slideId = slideId;
		this.sessionId = sessionId;
	}
	
	public SlideDeck() {
	}
	
	public int getSlideId() {
		return slideId;
	}
	public void setSlideId(int slideId) {
		this.slideId = slideId;
	}
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	public boolean isCategory() {
		return isCategory;
	}
	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}
	public Session getSession() {
		return session;
	}
	public void setSession(Session session) {
		this.session = session;
	}
	
}
