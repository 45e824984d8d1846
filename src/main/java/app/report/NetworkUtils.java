package app.report;

import app.android.AppHolder;

public final class NetworkUtils {

	/** Indica si existe una conexión a Internet disponible */
	public static boolean isNetworkAvailable() {
		// Uses the application context, so calling this needs no Activity.
		return ConnectivityCheck.isConnected(AppHolder.getApplication());
	}

}
