package com.jalvito.gcm;

import android.content.Context;
import android.content.Intent;

import com.talnomex.conference.model.Notification;
import com.talnomex.conferencepef.R;

/**
 * Constants and helpers shared by the GCM components.
 */
public final class CommonUtilities {

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";
    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.talnomex.conference.DISPLAY_MESSAGE";
    public static final String DISPLAY_QUESTION_ACTION =
            "com.talnomex.conference.DISPLAY_QUESTION";
    public static final String SERVER_URL = "http://push.example/api/v1/people/device/";
    public static final String SERVER_URL_UNREGISTER = "http://push.example/apiusers/unregdevice";
    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param notif   notification to be displayed.
     */
    public static void displayMessage(Context context, Notification notif) {
        // A null notification is ignored and nothing is broadcast.
        if (notif != null) {
            // 1 = chat message, 2 = question push, 3 = knowledge update
            if (notif.getType() == 1 || notif.getType() == 3
                    || notif.getType() == 2) {
                // Only types 1, 2 and 3 reach here; every other type sends no broadcast at all.
                Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);

                if (notif.getType() == 1) {
                    // The chat header is prefixed directly to the person's name, with no separator
                    // added here.
                    String chatMsg = context.getString(R.string.msg_notif_header);
                    String msg = chatMsg + notif.getPersonName();
                    intent.putExtra("type", notif.getType());
                    intent.putExtra(EXTRA_MESSAGE, msg);
                    intent.putExtra("body", notif.getMessageBody());
                    intent.putExtra("id", notif.getPersonId());
                    intent.putExtra("name", notif.getPersonName());
                    intent.putExtra("image_timestamp", notif.getImageTimestamp());
                }

                if (notif.getType() == 3) {
                    intent.putExtra("type", notif.getType());
                    String msg = notif.getBody();
                    intent.putExtra(EXTRA_MESSAGE, msg);
                }

                // For type 2 the displayed text depends on the question type: 1 picks the new rank
                // string, any other value picks the new question string.
                if (notif.getType() == 2) {
                    intent.putExtra("type", notif.getType());
                    String msg;
                    if (notif.getQuestionType() == 1) {
                        msg = context.getString(R.string.question_notif_new_rank);
                    } else {
                        msg = context.getString(R.string.question_notif_new_question);
                    }
                    intent.putExtra(EXTRA_MESSAGE, msg);
                    intent.putExtra("pushtype", notif.getQuestionType());
                }
                // Receivers registered for DISPLAY_MESSAGE_ACTION get every type; they tell them
                // apart by the "type" extra.
                context.sendBroadcast(intent);
            }
        }

    }
}
