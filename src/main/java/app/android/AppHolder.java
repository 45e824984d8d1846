/*
 * Static slot holding the Application; setApplication must run before any PreferenceStore is
 * built.
 */
package app.android;

import android.app.Application;

public class AppHolder {
	private static Application application;

	public static Application getApplication() {
	    return application;
    }

    public static void setApplication(Application application) {
	    AppHolder.application = application;
    }
}
