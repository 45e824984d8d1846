/*
 * Opens About from the main menu and checks what its controls start: the version label, a feedback
 * email, a long press that shares the database copy, and the credits list, where only entries with
 * an address open a view. Each started intent is taken from Robolectric's record of the form's
 * started activities. Chooser intents are unwrapped to the intent they carry.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.businessLogic.databaseStructure.ClsDatabaseManager;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmAbout;
import com.solbeVex.psl.client.forms.FrmCredits;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.ui.CreditListAdapter;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/** Every form's menu has About (ClsAppPsl.createServiceTask). */
	private static FrmAbout openAbout() {
		FrmMenu root = AppTestRun.start();
		AppTestRun.action(root, "About");
		return AppTestRun.opened(root, FrmAbout.class);
	}

	/**
	 * Each send goes through a chooser. This checks the action and returns the intent the chooser
	 * wraps.
	 */
	private static Intent sent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void aboutShowsTheVersionAndSendsFeedbackAndTheDatabaseByEmail() {
		FrmAbout about = openAbout();
		ClsAppPsl app = ClsAppPsl.getInstance();
		assertEquals("Version: 1.0.0",
				((TextView) about.findViewById(R.id.LBL_VERSION)).getText().toString());

		// The feedback email's subject must end in " feedback".
		about.findViewById(R.id.BTN_SEND_EMAIL).performClick();
		Intent feedback = sent(shadowOf(about).getNextStartedActivity());
		assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" feedback"));

		// a long press on the website button sends the database, attached, for debugging
		about.findViewById(R.id.BTN_GO_TO_WEBSITE).performLongClick();
		Intent report = sent(shadowOf(about).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, report.getAction());
		// The database copy is attached as raw binary data.
		assertEquals("application/octet-stream", report.getType());
		Uri attached = report.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must be the URI the app gives for the database copy at
		// ClsDatabaseManager's copy path.
		assertEquals(app.getFileUri(new java.io.File(ClsDatabaseManager.Companion.getStrDatabaseCopyPath()), about), attached);
		// the recipient is kept encoded by the app and decoded only to send
		assertArrayEquals(new String[] { app.getNonceText() }, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aTappedCreditOpensItsAddressAndOneWithoutAnAddressNothing() {
		FrmAbout about = openAbout();
		about.findViewById(R.id.BTN_MORE_CREDITS).performClick();
		FrmCredits credits = AppTestRun.opened(about, FrmCredits.class);
		ListView list = credits.findViewById(R.id.LVW_LIST);

		// The first credit has no address, so tapping it starts nothing. The third has one and
		// opens its url with ACTION_VIEW.
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(credits).getNextStartedActivity());
		shadowOf(list).performItemClick(2);
		Intent view = shadowOf(credits).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(((CreditListAdapter.CreditItem) list.getAdapter().getItem(2)).url, view.getData().toString());
	}
}
