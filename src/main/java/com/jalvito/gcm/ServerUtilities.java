package com.jalvito.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.parser.JSonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device's push id with the server.
 */
public final class ServerUtilities {

    /**
     * Sends the id to the server for the signed-in user and keeps it as GCM_TOKEN; false when the
     * server could not be reached or refused it.
     */
    public static boolean register(Context context, String regId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        try {
            byte[] response = WebServiceClient.doPost(CommonUtilities.SERVER_URL, params);
            if (new JSonParser().isValid(response)) {
                PreferencesUtil.putString("GCM_TOKEN", regId);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
