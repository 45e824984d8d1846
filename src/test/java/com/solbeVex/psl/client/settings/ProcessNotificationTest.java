/*
 * Checks that the foreground notification of the background service launches
 * FrmProcessNotification, and that this form finishes as soon as it is set up, so tapping the
 * notification only brings the app forward.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.solbeVex.psl.client.forms.FrmProcessNotification;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessNotificationTest {

	/** Tapping the background work notification brings the app forward and shows nothing of its own. */
	@Test
	public void theNotificationOpensAFormThatClosesAtOnce() {
		AppTestRun.start();
		// The notification is read from the service shadow after start, so the service must
		// already have posted it by then.
		Notification notification = shadowOf(AppTestRun.service).getLastForegroundNotification();
		// The saved intent is the one the pending intent was built with, so it can be checked and
		// then reused to launch the form.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FrmProcessNotification.class.getName(), intent.getComponent().getClassName());

		// setup() takes the activity through create, start and resume, so a finish called in any
		// of them shows up as isFinishing.
		FrmProcessNotification form = Robolectric.buildActivity(FrmProcessNotification.class, intent).setup().get();
		assertTrue(form.isFinishing());
	}
}
