/*
 * Builds a new list from the values of App's person map, in the map's iteration order.
 */
package com.talnomex.conference.model;

import com.talnomex.conference.App;

import java.util.ArrayList;
import java.util.List;

public class PersonFactory {
	

	public static List<Person> getSpeakers() {
		return new ArrayList<Person>(App.getPersonMap().values());
	}

}
