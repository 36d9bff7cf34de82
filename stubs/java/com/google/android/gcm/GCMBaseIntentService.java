// Stand-in for the GCM client library's GCMBaseIntentService: the base of the app's GCMIntentService, whose callbacks GCMRegistrar and GCMBroadcastReceiver call directly on a new instance instead of through a push service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService[" + TextUtils.join(",", senderIds) + "]");
	}

	/** A message intent that reaches the service goes to onMessage. */
	@Override
	protected void onHandleIntent(Intent intent) {
		onMessage(this, intent);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Makes the app's service: the class GCMIntentService in the app's package, with the app as its
	 * base context. Its callbacks get the service itself as their context, as in a running service.
	 */
	static GCMBaseIntentService create(Context context) {
		String className = context.getPackageName() + ".GCMIntentService";
		GCMBaseIntentService service;
		try {
			service = (GCMBaseIntentService) Class.forName(className, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
		service.attachBaseContext(context.getApplicationContext());
		return service;
	}
}
