/*
 * Two distinct integer codes: SCHEDULE is 0 and SPEAKERS is 1.
 */
package com.talnomex.util;

public class Const {
	
	public static final int SCHEDULE = 0;
	public static final int SPEAKERS = 1;

	
}
