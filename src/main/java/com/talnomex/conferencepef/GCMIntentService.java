/*
 * Handles GCM pushes: onRegistered passes the new registration id to ServerUtilities.register, and
 * onMessage parses each payload with JSonParser.getNotification. For type 1 or 3 it stores a badge
 * flag in preferences first, then hands the notification to CommonUtilities.displayMessage, then
 * posts a status-bar notification through postNotification. Any other type is only handed to
 * displayMessage, and a null parse result still reaches it.
 */
package com.talnomex.conferencepef;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.parser.JSonParser;

/**
 * Receives the device's push registration and the push messages, which it marks unread in the
 * menu's badges and shows through CommonUtilities.displayMessage; messages and news also get a
 * status-bar notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // GCMBaseIntentService registers the device with the sender id passed here.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The registration id is sent on as soon as GCM reports it.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The payload is the raw JSON string stored under EXTRA_MESSAGE.
        String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
        Notification notif = new JSonParser().getNotification(message);
        // The badge is set before the broadcast, so the receivers' checkBudges shows it.
        if (notif != null && notif.getType() == 1)
            PreferencesUtil.putInt("MSG_EXCLAMATION", 1);
        // Type 3 sets the news flag the same way type 1 sets the message flag.
        if (notif != null && notif.getType() == 3)
            PreferencesUtil.putInt("NEWS_EXCLAMATION", 1);
        CommonUtilities.displayMessage(context, notif);
        // Type 2 and any other type get no status-bar notification.
        if (notif != null && (notif.getType() == 1 || notif.getType() == 3))
            postNotification(context, notif);
    }

    /**
     * Posts the banner's texts in the status bar. The notification opens what the banner opens, with
     * NOTIFICATION = 1, so that leaving that screen goes to MainActivity.
     */
    private static void postNotification(Context context, Notification notif) {
        String title;
        String text;
        Intent open;
        // Type 1 takes its title from the message header text plus the sender's name, and its text
        // from the message body.
        if (notif.getType() == 1) {
            title = context.getString(R.string.msg_notif_header) + notif.getPersonName();
            text = notif.getMessageBody();
            // On extra-large screens the conversation is opened by MainActivity, which gets the
            // person id as id_notification; CLEAR_TOP brings a running MainActivity forward
            // instead of stacking another one.
            if (Util.isIfXlarge()) {
                open = new Intent(context, MainActivity.class);
                open.putExtra("id_notification", notif.getPersonId());
                open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // Smaller screens open the conversation screen directly with the person's id, name
                // and image timestamp.
                open = new Intent(context, PrivateConversationActivity.class);
                open.putExtra("id", notif.getPersonId());
                open.putExtra("name", notif.getPersonName());
                open.putExtra("image_timestamp", notif.getImageTimestamp());
            }
        } else {
            title = context.getString(R.string.news_notif_header);
            text = notif.getBody();
            // News opens NewsActivity with no extra but NOTIFICATION.
            open = new Intent(context, NewsActivity.class);
        }
        open.putExtra("NOTIFICATION", 1);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
        // screen when it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The type is both the PendingIntent request code and the notification id, so a new
        // message replaces the previous message notification and a news item the previous news
        // one, while FLAG_UPDATE_CURRENT swaps in the newest extras.
        android.app.Notification shown = new android.app.Notification.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notif.getType(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .getNotification();
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(notif.getType(), shown);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
}
