/*
 * Reports whether the device's active network is connected or still connecting, as read from the
 * system ConnectivityManager; blnConnectedToNet is a second name for the same check.
 */
package app.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
public final class ConnectivityCheck {

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return (info != null && info.isConnectedOrConnecting());
	}

	public static boolean blnConnectedToNet(Context context) {
		return isConnected(context);
	}
}
