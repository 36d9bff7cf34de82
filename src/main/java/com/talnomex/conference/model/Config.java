/*
 * Holds event configuration: a count and a list of ConfigEvent entries. The count is stored apart
 * from the list, and nothing here keeps it equal to the list's size.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

public class Config {

	int eventsCount;
	List<ConfigEvent> eventsList;
	
	public Config() {
		eventsList = new ArrayList<ConfigEvent>();
	}
	
	public Config(int eventsCount, List<ConfigEvent> eventsList) {
		super();
		this.eventsCount = eventsCount;
		this.eventsList = eventsList;
	}
	
	
	public int getEventsCount() {
		return eventsCount;
	}
	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}
	public List<ConfigEvent> getEventsList() {
		return eventsList;
	}
	public void setEventsList(List<ConfigEvent> eventsList) {
		this.eventsList = eventsList;
	}
	
	
}
