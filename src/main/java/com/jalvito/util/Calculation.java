/*
 * Converts between density-independent and physical pixels, and turns elapsed seconds into a short
 * or a full localized age string. Both formatters use the same ladder of ranges: minutes, hours,
 * days, weeks, months of four weeks, and years of twelve such months. Each range includes its
 * upper bound.
 */
package com.jalvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.talnomex.conferencepef.R;

public class Calculation {
	
	public static float IMAGE_SIZE_DP = 95f;
	
	public static  float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi divided by the 160 dpi baseline gives the scale, so at 320 dpi, 10 dp becomes
		// 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static  float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at 240 dpi the scale is 1.5, so 30 px becomes 20 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	
	public static String changeSecondsToDate(int seconds, Context context) {
		Resources res = context.getResources();
		int min = seconds / 60;
		String date = "";

		// -1 yields an empty string; any other value up to 60, including other negatives, shows as
		// zero minutes.
		if (seconds == -1) {
			date = "";
		} else if (seconds <= 60) {
			date = "0 " + res.getString(R.string.min);
		} else if (seconds > 60 && seconds <= 120) {
			date = "1 " + res.getString(R.string.min);
		} else if (seconds > 120 && seconds <= 3600) {
			date = (seconds / 60) + " " + res.getString(R.string.min);
		} else if (seconds > 3600 && seconds <= 3600 * 2) {
			date = "1 " + res.getString(R.string.h);
		} else if (seconds > 3600 * 2 && seconds <= 3600 * 24) {
			date = (seconds / 3600) + " " + res.getString(R.string.h);
		} else if (seconds > 3600 * 24 && seconds <= 3600 * 24 * 2) {
			date = 1 + " " + res.getString(R.string.d);
		} else if (seconds > 3600 * 24 * 2 && seconds <= 3600 * 24 * 7) {
			date = (seconds / (3600 * 24)) + " " + res.getString(R.string.d);
		} else if (seconds > 3600 * 24 * 7 && seconds <= 3600 * 24 * 7 * 2) {
			date = 1 + " " + res.getString(R.string.w);
		} else if (seconds > 3600 * 24 * 7 * 2 && seconds <= 3600 * 24 * 7 * 4) {
			date = (seconds / (3600 * 24 * 7)) + " " + res.getString(R.string.w);
		} else if (seconds > 3600 * 24 * 7 * 4 && seconds <= 3600* 24* 7 * 4 * 1.5) {
			date = 1 + " " + res.getString(R.string.m);
		} else if (seconds > 3600 * 24 * 7 * 4 * 1.5 && seconds <= 3600 * 24 * 7 * 4 * 2) {
			date = "1.5 " + res.getString(R.string.m);
		} else if (seconds > 3600 * 24 * 7 * 4 * 2 && seconds <= 3600 * 24 * 7 * 4 * 12) {
			date = (seconds / (3600 * 24 * 7 * 4)) + " " + res.getString(R.string.m);
		} else  {
			date = (seconds / (3600 * 24 * 7 * 4 * 12)) + " " + res.getString(R.string.y);
		} 

		return date;
	}
	
	public static String changeSecondsToDateFull(int seconds, Context context) {
		Resources res = context.getResources();
		int min = seconds / 60;
		String date = "";

		if (seconds == -1) {
			date = "";
		} else if (seconds == 0) {
			date = res.getString(R.string.now);
		} else if (seconds == 1) {
			date = seconds + " " + res.getString(R.string.one_second_ago);
		} else if (seconds <= 60) {
			date = seconds + " " + res.getString(R.string.seconds_ago);
		} else if (seconds > 60 && seconds <= 120) {
			date = "1 " + res.getString(R.string.one_minute_ago);
		} else if (seconds > 120 && seconds <= 3600) {
			date = (seconds / 60) + " " + res.getString(R.string.minutes_ago);
		} else if (seconds > 3600 && seconds <= 3600 * 2) {
			date = "1 " + res.getString(R.string.one_hour_ago);
		} else if (seconds > 3600 * 2 && seconds <= 3600 * 24) {
			date = (seconds / 3600) + " " + res.getString(R.string.hours_ago);
		} else if (seconds > 3600 * 24 && seconds <= 3600 * 24 * 2) {
			date = 1 + " " + res.getString(R.string.one_day_ago);
		} else if (seconds > 3600 * 24 * 2 && seconds <= 3600 * 24 * 7) {
			date = (seconds / (3600 * 24)) + " " + res.getString(R.string.days_ago);
		} else if (seconds > 3600 * 24 * 7 && seconds <= 3600 * 24 * 7 * 2) {
			date = "1 " + res.getString(R.string.one_week_ago);
		} else if (seconds > 3600 * 24 * 7 * 2 && seconds <= 3600 * 24 * 7 * 4) {
			date = (seconds / (3600 * 24 * 7)) + " " + res.getString(R.string.weeks_ago);
		} else if (seconds > 3600 * 24 * 7 * 4 && seconds <= 3600* 24* 7 * 4 * 1.5) {
			date = "1 " + res.getString(R.string.one_month_ago);
		} else if (seconds > 3600 * 24 * 7 * 4 * 1.5 && seconds <= 3600 * 24 * 7 * 4 * 2) {
			date = "1.5 " + res.getString(R.string.months_ago);
		} else if (seconds > 3600 * 24 * 7 * 4 * 2 && seconds <= 3600 * 24 * 7 * 4 * 12) {
			date = (seconds / (3600 * 24 * 7 * 4)) + " " + res.getString(R.string.months_ago);
		} else if (seconds > 3600 * 24 * 7 * 4 * 12 && seconds <= 3600 * 24 * 7 * 4 * 24) {
			date = "1 " + res.getString(R.string.year_ago);
		} else {
			date = (seconds / (3600 * 24 * 7 * 4 * 12)) + " " + res.getString(R.string.years_ago);
		} 

		return date;
	}
}
