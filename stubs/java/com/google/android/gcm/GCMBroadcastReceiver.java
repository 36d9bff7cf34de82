// Stand-in for the GCM client library's GCMBroadcastReceiver: hands each message intent it receives to the onMessage of the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMBaseIntentService service = GCMBaseIntentService.create(context);
		service.onMessage(service, intent);
	}
}
