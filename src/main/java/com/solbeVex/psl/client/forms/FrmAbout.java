/*
 * About screen. onPostInit sets the title, finds the three labels, names and wires the buttons,
 * then fills the labels with name, author and version, so the label fields exist before
 * populateInfo uses them. The website button opens the text from getSharedKeyText as a URL, and a
 * long press on it shares debug details with a database copy attached. The email button shares an
 * empty feedback message, and the credits button opens FrmCredits. Leaving the screen copies the
 * database to external storage again.
 */
package com.solbeVex.psl.client.forms;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.businessLogic.databaseStructure.ClsDatabaseManager;

import app.android.AppInfo;
import app.core.i18n.Translator;

import java.io.File;

import org.torsaNix.ViewUtils;

public class FrmAbout extends PslBaseForm {
	private TextView appNameLabel;
	private TextView versionLabel;
	private TextView authorLabel;

	public FrmAbout() {
		contentLayoutId = R.layout.frm_about;
	}

	private void openWebsite() {
		String url = itfApp.getSharedKeyText();
		// The text is parsed as a URI and handed to whichever activity handles ACTION_VIEW for it.
		Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(webIntent);
	}

	private void populateInfo() {
		appNameLabel.setText(itfApp.getPrivateKeyText());
		String text = Translator.translate("Developed by ") + itfApp.getPublicKeyText();
		authorLabel.setText(text);
		text = Translator.translate("Version: ") + AppInfo.INSTANCE.getVersionName();
		versionLabel.setText(text);
	}

	private void sendDebugInfo() {
		String text = itfApp.getPrivateKeyText() + Translator.translate(" - Database Debug Information");
		String message = Translator.translate("[Feel free to add any additional description you consider important here]") + "\n";
		message += "\nEnvironment Information:";
		message += "\n----------------------------------";
		message += "\n" + AppInfo.INSTANCE.buildDeviceInfo(this);
		// The copy is made before its path is read, so the attached file reflects the current
		// database.
		ClsDatabaseManager.Companion.copyToExternalStorage();
		String fileName = ClsDatabaseManager.Companion.getStrDatabaseCopyPath();
		Uri uri = pslApp.getFileUri(new File(fileName), this);
		itfApp.shareMessageWithUri(text, message, uri, this);
	}

	private void sendFeedback() {
		String text = itfApp.getPrivateKeyText() + Translator.translate(" feedback");
		String message = "";
		itfApp.shareMessage(text, message, this);
	}

	private void setupButtons() {
		Button btn = ViewUtils.findButton(this, R.id.BTN_GO_TO_WEBSITE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWebsite();
			}
		});
		btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sendDebugInfo();
				return true;
			}
		});
		btn = ViewUtils.findButton(this, R.id.BTN_SEND_EMAIL);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		btn = ViewUtils.findButton(this, R.id.BTN_MORE_CREDITS);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCredits();
			}
		});
	}

	private void openCredits() {
		openActivity(FrmCredits.class);
	}

	@Override
	public void onPostInit() {
		super.onPostInit();
		String appName = itfApp.getPrivateKeyText();
		setTitle(Translator.translate("About ") + appName);
		appNameLabel = ViewUtils.findTextView(this, R.id.LBL_APPLICATION_NAME);
		versionLabel = ViewUtils.findTextView(this, R.id.LBL_VERSION);
		authorLabel = ViewUtils.findTextView(this, R.id.LBL_AUTHOR);
		Button btn = ViewUtils.findPlainButton(this, R.id.BTN_GO_TO_WEBSITE);
		btn.setText(Translator.translate("Go To ") + appName + Translator.translate(" Website"));
		// Buttons are wired after the website button text is set; setupButtons looks the same
		// button up again to attach its listeners.
		setupButtons();
		populateInfo();
	}

	@Override
	protected void onExit() {
		ClsDatabaseManager.Companion.copyToExternalStorage();
	}
}
