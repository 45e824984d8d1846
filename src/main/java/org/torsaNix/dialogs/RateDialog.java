/*
 * Shows a dialog, titled with the application name, asking the user to rate the application;
 * pressing Rate starts a view intent on the market details page of the stored package name.
 * setActivity must be called before show, because both the dialog builder and startActivity use
 * that activity field, which is otherwise null.
 */
package org.torsaNix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.core.i18n.Translator;

/**
 * Asks the user to rate the application; Rate opens the application's page in the store.
 */
public class RateDialog {
	private final String appName;
	private final String packageName;
	private Activity activity;

	public RateDialog(String appName, String packageName) {
		this.appName = appName;
		this.packageName = packageName;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	private void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		activity.startActivity(intent);
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(appName);
		builder.setMessage(Translator.translate("If you enjoy using this application, please take a moment to rate it."));
		builder.setPositiveButton(Translator.translate("Rate"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openStorePage();
			}
		});
		// With a null listener this button only dismisses the dialog.
		builder.setNegativeButton(Translator.translate("Not now"), null);
		builder.show();
	}
}
