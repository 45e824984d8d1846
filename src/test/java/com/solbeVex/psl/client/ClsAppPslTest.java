/*
 * Starts the app under Robolectric with the server set by the ApplicationServerUrl system
 * property. It checks the URL the app builds and that a failed synchronization ends. start() opens
 * the launcher FrmMenu and waits for startup before taking the singleton.
 */
package com.solbeVex.psl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbeVex.psl.client.forms.FrmMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClsAppPslTest {

	@After
	public void clearServerUrl() {
		// The property is JVM-wide, so it is cleared and the next test reads the settings asset
		// again.
		System.clearProperty("ApplicationServerUrl");
	}

	private static ClsAppPsl start() throws InterruptedException {
		Start.awaitStart(Robolectric.buildActivity(FrmMenu.class).setup().get());
		return ClsAppPsl.getInstance();
	}

	/**
	 * The server's URL is a setting: a JVM system property overrides the settings asset.
	 */
	@Test
	public void aSystemPropertyPointsTheApplicationAtAnotherServer() throws InterruptedException {
		System.setProperty("ApplicationServerUrl", "http://10.0.2.2:9000");

		// The full URL is the property's value with "/psl/" appended.
		assertEquals("http://10.0.2.2:9000/psl/", start().getServerFullUrl());
	}

	/**
	 * A synchronization that fails (no server answers) does not keep later ones from running.
	 */
	@Test
	public void aFailedSynchronizationLetsTheNextOneRun() throws InterruptedException {
		System.setProperty("ApplicationServerUrl", "http://127.0.0.1:9");
		ClsAppPsl app = start();
		app.setAccount("someone", app.encryptText("secret"));

		app.synchronize();
		// Up to 200 rounds of 50 ms, about 10 seconds; the main looper is idled each round so that
		// work posted to it runs.
		for (int i = 0; i < 200 && app.isSynchronizing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		assertFalse(app.isSynchronizing());
	}
}
