// Stand-in for the GCM client library's GCMRegistrar: registration without a push service; the registration id is derived from the app's package and the sender ids, kept in preferences, and handed to the app's GCMIntentService.
package com.google.android.gcm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device here can take part. */
	public static void checkDevice(Context context) {
	}

	/** Every manifest here is accepted. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = registrationId(context.getPackageName(), senderIds);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		GCMBaseIntentService service = GCMBaseIntentService.create(context);
		service.onRegistered(service, regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		getPreferences(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
		GCMBaseIntentService service = GCMBaseIntentService.create(context);
		service.onUnregistered(service, regId);
	}

	/** Gives the registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Nothing is held for the context here, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The SHA-1 of the package and the sender ids, in hex. */
	private static String registrationId(String packageName, String[] senderIds) {
		StringBuilder source = new StringBuilder(packageName);
		for (String senderId : senderIds)
			source.append(':').append(senderId);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(source.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
