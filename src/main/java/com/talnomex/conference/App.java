/*
 * Holds process-wide state in static fields. onCreate stores the application context, and the
 * setters keep the latest parsed session list, event info, feedback, news and slide decks. Each of
 * these fields is null until something sets it. The person map is the exception: it is created
 * empty and handed out as the live map, so changes made through getPersonMap change the stored
 * map.
 */
package com.talnomex.conference;

import android.app.Application;
import android.content.Context;

import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: gives every class the application context and keeps the data parsed last.
 */
public class App extends Application {

	private static Context context;
	private static List<Session> sessionList;
	private static Map<Integer, Person> personMap = new HashMap<Integer, Person>();
	private static EventInfo eventInfo;
	private static Feedback feedback;
	private static List<News> news;
	private static List<SlideDeck> slideDecksList;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context outlives every activity, so keeping it in a static field does
		// not hold on to any screen.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static List<Session> getSessionList() {
		return sessionList;
	}

	public static void setSessionList(List<Session> sessionList) {
		App.sessionList = sessionList;
	}

	public static Map<Integer, Person> getPersonMap() {
		return personMap;
	}

	public static EventInfo getEventInfo() {
		return eventInfo;
	}

	public static void setEventInfo(EventInfo eventInfo) {
		App.eventInfo = eventInfo;
	}

	public static Feedback getFeedback() {
		return feedback;
	}

	public static void setFeedback(Feedback feedback) {
		App.feedback = feedback;
	}

	public static void setNews(List<News> news) {
		App.news = news;
	}

	public static void setSlideDecksList(List<SlideDeck> slideDecksList) {
		App.slideDecksList = slideDecksList;
	}

}
