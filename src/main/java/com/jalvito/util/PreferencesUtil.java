/*
 * Wraps the app's default SharedPreferences behind static typed getters and putters, keyed by the
 * string constants declared here. The preferences object is fetched once in a static initializer
 * from App's context. Every read supplies a fixed fallback, and every write opens an editor,
 * stores one value and commits it synchronously. clearPreferences wipes every key in that
 * preferences file, not only the ones named here.
 */
package com.jalvito.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnomex.conference.App;

public class PreferencesUtil {
    public static SharedPreferences settings;
    public static PreferencesUtil preferenceClass;

    public final static String USER_IMAGE_TIMESTAMP = "USER_IMAGE_TIMESTAMP";
    public final static String MENU_ICON_TIMESTAMP = "MENU_ICON_TIMESTAMP";

    public final static String TWITTER_TOKEN = "TWITTER_TOKEN";
    public final static String INSTAGRAM_TOKEN = "INSTAGRAM_TOKEN";
    public final static String FOURSQUARE_TOKEN = "FOURSQUARE_TOKEN";
    public final static String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";

    public final static String FACEBOOK_SHARE = "FACEBOOK_SHARE";
    public final static String TWITTER_SHARE = "TWITTER_SHARE";
    public final static String INSTAGRAM_SHARE = "INSTAGRAM_SHARE";
    public final static String FOURSQUARE_SHARE = "FOURSQUARE_SHARE";

    public final static String AB_BACKGROUND_COLOR = "ABBACKGROUNDCOLOR";
    public final static String AB_THEME = "AB_THEME";

    public final static String MSG_EXCLAMATION = "MSG_EXCLAMATION";
    public final static String NEWS_EXCLAMATION = "NEWS_EXCLAMATION";

    public final static String EVENT_ID = "EVENT_ID";
    public final static String EVENT_TOKEN = "EVENT_TOKEN";
    public final static String USER_TOKEN = "USER_TOKEN";
    public final static String USER_ID = "USER_ID";

    public final static String RADIUS = "RADIUS";

    public final static String SLIDE_VER = "SLIDE_DECKS_VERSION";
    public final static String NEWS_VER = "NEWS_VERSION";
    public final static String EVENT_INFO_VER = "EVENT_INFO_VERSION";
    public final static String MENU_TITLE = "MENU_TITLE";
    public final static String FIRST_USE = "FIRST_USE";
    public final static String FEEDBACK_VER = "FEEDBACK_VERSION";
    public final static String SESSION_VER = "SESSION_VERSION";
    public final static String PEOPLE_VER = "PEOPLE_VERSION";
    public final static String API_VERSION = "API_VERSION";
    public final static String COLOR = "COLOR";
    public final static String TITLE = "TITLE";
    public final static String SUBTITLE = "SUBTITLE";
    public final static String XLARGE = "XLARGE";
    
    public final static String USER_CHAT = "USER_CHAT";
    
    public final static String SESSION_PREFIX = "SESS_";

    /**
     * Fallbacks returned when a key is absent: getString gives an empty string and getInt gives
     * -1, so callers cannot tell a stored -1 or "" from a missing key.
     */
    public static final String DEFAULT_STRING = "";
    public static final int DEFAULT_INT = -1;
    /**
     * An unset boolean reads as true, so a flag such as FIRST_USE reports true until something
     * stores false under it.
     */
    public static final boolean DEFAULT_BOOLEAN = true;

    static {
        // Runs when the class is first used, so App.getContext() must already return a context by
        // then; the same SharedPreferences instance then serves every call.
        settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is discarded.
     */
    public static void clearPreferences(){
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * Lazy creation without locking; every member is static, so the returned object carries no
     * state of its own.
     */
    public static PreferencesUtil getInstance() {
        if (preferenceClass == null) {
            preferenceClass = new PreferencesUtil();
        }
        return preferenceClass;
    }

    public static String getString(final String key) {
        return settings.getString(key, DEFAULT_STRING);
    }

    public static boolean getBoolean(final String key) {
        return settings.getBoolean(key, DEFAULT_BOOLEAN);
    }

    public static int getInt(final String key) {
        return settings.getInt(key, DEFAULT_INT);
    }

    /**
     * -1 marks a missing long; SDCardManager relies on this to detect that no clear date has been
     * stored yet.
     */
    public static long getLong(final String key) {
        return settings.getLong(key, -1L);
    }

    /**
     * Each put call opens its own editor and commits a single value, so writing several keys costs
     * one synchronous commit per key.
     */
    public static void putString(final String key, final String value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(final String key, final int value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    
}
