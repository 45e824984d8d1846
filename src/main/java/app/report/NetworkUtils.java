package app.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.android.AppHolder;

public final class NetworkUtils {

	/** Indica si existe una conexión a Internet disponible */
	public static boolean isNetworkAvailable() {
		// Uses the application context, so calling this needs no Activity.
		Context context = AppHolder.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Info is null when there is no active network, and a link still connecting also counts as
		// available.
		return (info != null && info.isConnectedOrConnecting());
	}

}
