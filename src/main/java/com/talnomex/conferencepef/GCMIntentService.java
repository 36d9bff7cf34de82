package com.talnomex.conferencepef;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.gcm.ServerUtilities;
import com.talnomex.conference.parser.JSonParser;

/**
 * Receives the device's push registration and the push messages, which it shows through
 * CommonUtilities.displayMessage.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
        CommonUtilities.displayMessage(context, new JSonParser().getNotification(message));
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
}
