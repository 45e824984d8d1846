package com.solbeVex.psl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Android creates ClsAppPsl and the launcher FrmMenu; on a first run the menu opens the welcome
	 * wizard once the application has read its start data.
	 */
	@Test
	public void firstRunOpensTheWelcomeWizardFromTheMenu() throws InterruptedException {
		// Checked first, because ClsAppPsl.getInstance() below is only meaningful when ClsAppPsl
		// is the application Robolectric created.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ClsAppPsl);

		FrmMenu menu = Robolectric.buildActivity(FrmMenu.class).setup().get();
		// next is null when the menu opened no form, which the message of the assertion below
		// reports.
		Intent next = Start.awaitStart(menu);

		assertTrue(ClsAppPsl.getInstance().isStartupDone());
		assertNotNull("FrmMenu opened no form", next);
		assertEquals(FrmWelcome.class.getName(), next.getComponent().getClassName());
		// The welcome form is built from the menu's own intent, so it gets whatever extras the
		// menu put in it.
		FrmWelcome welcome = Robolectric.buildActivity(FrmWelcome.class, next).setup().get();
		assertTrue(welcome.getTitle().toString().startsWith("Welcome to "));
	}
}
