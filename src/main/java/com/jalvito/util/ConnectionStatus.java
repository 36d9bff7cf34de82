/*
 * Reduces the active network to ONLINE or OFFLINE. Wi-Fi and mobile count as online; no active
 * network, one that is neither connected nor connecting, or any other type counts as offline. The
 * Context overload looks up the connectivity service first.
 */
package com.jalvito.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {
	public static final int WIFI = 1000;
	public static final int MOBILE = 1001;
	public static final int NO_CONNECTION = 1002;
	public static final int OFFLINE = 1003;
	public static final int ONLINE = 1004;

	public static int getConnectionStatus(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting()) {
			return OFFLINE;
		}
		int netType = info.getType();
		if (netType == ConnectivityManager.TYPE_WIFI) {
			return ONLINE;
		} else if (netType == ConnectivityManager.TYPE_MOBILE) {
			return ONLINE;
		}
		return OFFLINE;
	}

	public static int getConnectionStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return getConnectionStatus(cm);
	}
}
