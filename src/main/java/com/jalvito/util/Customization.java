/*
 * Holds per-event configuration: built-in defaults, plus getters that prefer a non-empty value
 * saved through PreferencesUtil. Setters write both the preference and the static field, so a
 * saved value wins on later reads.
 */
package com.jalvito.util;

import com.talnomex.conference.App;
import com.talnomex.conferencepef.R;

public class Customization { 
	public static boolean oneEvent = true;
	
	public static int CLIENT_ID = 28;
	public static int EVENT_ID = 1;
	private static String EVENT_TOKEN = "YOUR_EVENT_TOKEN";
	/**
	 * Built once when the class loads, from CLIENT_ID; changing CLIENT_ID afterwards does not
	 * update these URLs.
	 */
	public static String STATIC_USER = "http://img.conference-app.example/people/" + Customization.CLIENT_ID + "/";
	public static String STATIC_SPONSOR = "http://img.conference-app.example/sponsor/" + Customization.CLIENT_ID + "/";
	public static String STATIC_ICON = "http://img.conference-app.example/menuicon/" + Customization.CLIENT_ID + "/"; 
	private static String API_VERSION = "v1";
	 
	private static int themeType = ActionBarUtil.DARK_AB_BACKGROUND;
	private static String actionbarBackground = "#ff32240b";
	public final static int actionbarStackedBackgroundAlpha = 0xa8;
	/**
	 * Resolved when the class is first loaded, so App.getContext() must already return a usable
	 * context by then.
	 */
	public final static int actionBarSearchEditTextHintColor = App.getContext().getResources().getColor(R.color.actiobar_light_font_hint);
 
	public static String getEventToken(){
		// Only a non-empty stored token overrides the built-in one.
		if(!PreferencesUtil.getString("EVENT_TOKEN").equalsIgnoreCase("")){
			return PreferencesUtil.getString("EVENT_TOKEN");
		}else{
			return EVENT_TOKEN;
		}
	} 
	
	public static String getActionbarBackground() {
		if(!PreferencesUtil.getString("ABBACKGROUNDCOLOR").equalsIgnoreCase("")){
			return PreferencesUtil.getString("ABBACKGROUNDCOLOR");
		}else{
			return actionbarBackground;
		}
	}
	
	public static void setActionbarBackground(String actionbarBackgroundColor) {
		PreferencesUtil.putString("ABBACKGROUNDCOLOR", actionbarBackgroundColor);
		Customization.actionbarBackground = actionbarBackgroundColor;
	}
	
	public static String getAPI_VERSION() {
		if(!PreferencesUtil.getString("API_VERSION").equalsIgnoreCase("")){
			return PreferencesUtil.getString("API_VERSION");
		}else{
			return API_VERSION;
		}
	}
	
	/**
	 * Reads only the preference, never the themeType field, so the result is whatever was last
	 * stored under that key.
	 */
	public static int getThemeType() {
		return PreferencesUtil.getInt("AB_THEME");
	}
	
	public static void setThemeType(int themeType) {
		PreferencesUtil.putInt("AB_THEME", themeType);
		Customization.themeType = themeType;
	}
	
	public static void setAPI_VERSION(String newApiVersion) {
		PreferencesUtil.putString("API_VERSION", newApiVersion);
		Customization.API_VERSION = newApiVersion;
	}
}
