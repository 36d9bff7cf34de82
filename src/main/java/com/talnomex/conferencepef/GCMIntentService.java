package com.talnomex.conferencepef;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.PreferencesUtil;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;

/**
 * Receives the device's push registration and the push messages, which it marks unread in the
 * menu's badges and shows through CommonUtilities.displayMessage.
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
        Notification notif = new JSonParser().getNotification(message);
        // The badge is set before the broadcast, so the receivers' checkBudges shows it.
        if (notif != null && notif.getType() == 1)
            PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
        if (notif != null && notif.getType() == 3)
            PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
        CommonUtilities.displayMessage(context, notif);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
}
