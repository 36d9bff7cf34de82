/*
 * Shared integer codes for media kinds, load states and notification types, plus a common
 * timestamp format.
 */
package com.jalvito.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Const {
	public static final int MEDIA_PICTURES = 0;
	public static final int MEDIA_VIDEOS = 1;

	/**
	 * ERROR is negative, so it cannot clash with the non-negative load states.
	 */
	public static final int ERROR = -1;
	public static final int LOADING = 0;
	public static final int LOADED = 1;
	public static final int LOAD_UP = 2;
	public static final int LOAD_DOWN = 3;


	public static final int MEDIA_INSTAGRAM = 1;
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	// //////////////////////////
	// NOTIFICATIONS CONST
	public static final int TYPE_STARPIN = 1;
	/**
	 * The notification types are distinct powers of two, so each one has its own bit.
	 */
	public static final int TYPE_FOLLOW = 2;
	public static final int TYPE_COMMENT = 4;
	public static final int TYPE_NEW_COMMENT = 8;
	public static final int TYPE_NEW_FOLLOWING_MEDIA = 16;
	// //////////////////////////
}
