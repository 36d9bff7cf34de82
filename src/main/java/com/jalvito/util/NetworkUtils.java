/*
 * Central list of server endpoints. Versioned URLs join the base URL, the API version and a path.
 * The config, client sign-in and account-connect URLs are fixed strings that ignore the version.
 * Every value is a static final built once when the class loads.
 */
package com.jalvito.util;

public class NetworkUtils {

	
	public static final String BASE_URL = "http://conference-app.example/api";
	public static final String BASE_URL_IMG = "http://img.conference-app.example";

	// *** SERVICE URLS
	public static final String EVENT_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/event";
	public static final String NEWS_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/news";
	public static final String FEEDBACK_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/feedback";
	public static final String SIGNUP_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/auth/signup";
	public static final String SIGNIN_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/auth/signin";
	/**
	 * MESSAGES_SERVICE and DELETE_DEVICE end with a slash, ready for a path segment to be
	 * appended.
	 */
	public static final String MESSAGES_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/messages/";
	public static final String CONNECT_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/auth/connect";
	public static final String SET_PW_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people/passwd/set";
	public static final String CHANGE_PASSWORD_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people/passwd/change";
	public static final String DELETE_AVATAR = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people/profile/avatar";
	public static final String DELETE_DEVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people/device/";
	public static final String PW_REMIND_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people/passwd/remind";
	public static final String PEOPLE_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/people";
	/**
	 * Derived from PEOPLE_SERVICE, so they share its version prefix.
	 */
	public static final String PEOPLE_SEARCH_SERVICE = PEOPLE_SERVICE + "/search";
	public static final String PROFILE_SERVICE = PEOPLE_SERVICE + "/profile";
	public static final String PIN_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/auth/pin";
	public static final String USE_PIN_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/auth/usepin";
	public static final String SCHEDULE_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/schedule";
	public static final String SESSION_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/session";
	public static final String SLIDE_DECKS_SERVICE = BASE_URL + "/" + Customization.getAPI_VERSION() + "/slide_decks";
	// ************************
	public static final String CONFIG_SERVICE = "http://conference-app.example/api/all/config";
	public static final String CLIENT_LOGIN_SERVICE = "http://conference-app.example/api/all/auth/signin";

	// *** IMAGE UPLOAD
	public static final String PARAM_MEDIA_BODY = "avatar";
	public static final String PARAM_THUMB_BODY = "thumb";

	// *** LOGIN/ CONNECT
	public static final String CONNECT_TWITTER = "http://conference-app.example/apiusers/connect/twitter";
	public static final String CONNECT_FOURSQAURE = "http://conference-app.example/apiusers/connect/foursquare";
	public static final String DISCONNECT_INSTAGRAM = "http://conference-app.example/apiusers/disconnect/instagram";
	public static final String CONNECT_INSTAGRAM = "http://conference-app.example/apiusers/connect/instagram";
	public static final String LOGIN_FACEBOOK = "http://conference-app.example/apiusers/connect/facebook";

	public static final String LOGIN_SERVICE = "http://conference-app.example/apiusers/login";

}
