package com.jalvito.util;

import android.text.Html;

/**
 * Text decoding and the large-screen flag, which is kept in the preferences so that an activity
 * recreated without the start screens still knows it.
 */
public class Util {

	public static String getStringFromHtml(String text) {
		return Html.fromHtml(text).toString();
	}

	public static boolean isIfXlarge() {
		return PreferencesUtil.getBoolean(PreferencesUtil.XLARGE);
	}

	public static void setIfXlarge(boolean xlarge) {
		PreferencesUtil.putBoolean(PreferencesUtil.XLARGE, xlarge);
	}

}
