package com.talnomex.conferencepef;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
