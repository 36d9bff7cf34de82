/*
 * Wraps android.util.Log with one fixed tag and a minimum level. Each method logs only when
 * LOG_LEVEL is at or below its priority, using the platform order DEBUG < INFO < WARN < ERROR.
 */
package com.jalvito.util;

import android.util.Log;
import android.widget.Toast;

import com.talnomex.conference.App;

public class LogUtil {

	public static final String LOG_TAG = "Starpin-DEV";
	/**
	 * At DEBUG every method here logs; raising it to WARN would silence logD and logI.
	 */
	private static int LOG_LEVEL = Log.DEBUG;

	// D - DEBUG
	public static void logD(String msg) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void logD(String msg, Throwable e) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, msg, e);
		}
	}

	// E - ERROR
	public static void logE(String msg) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, msg);
		}
	}

	public static void logE(String msg, Throwable e) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, msg, e);
		}
	}

	// I - INFO
	public static void logI(String msg) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, msg);
		}
	}

	public static void logI(String msg, Throwable e) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, msg, e);
		}
	}

	// W - WARNING
	public static void logW(String msg) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, msg);
		}
	}

	public static void logW(String msg, Throwable e) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, msg, e);
		}
	}
	
	public static void logToast(String msg) {
		// Shown on the application context for the long duration; Toast needs a thread with a
		// Looper, normally the main thread.
		Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
	}

}
