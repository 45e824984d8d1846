package com.solbeVex.psl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.PslBaseForm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClsAppPslTest {

	/**
	 * A root form like FrmMenu: the first form of a run starts the application.
	 */
	public static class RootForm extends PslBaseForm {
		public RootForm() {
			isRootForm = true;
			contentLayoutId = R.layout.frm_welcome;
		}
	}

	@After
	public void clearServerUrl() {
		System.clearProperty("ApplicationServerUrl");
	}

	private static RootForm start() throws InterruptedException {
		RootForm root = Robolectric.buildActivity(RootForm.class).setup().get();
		for (int i = 0; i < 200 && !ClsAppPsl.getInstance().isStartupDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return root;
	}

	/**
	 * Android creates ClsAppPsl; the root form starts it: the start data comes from the local
	 * database through the business logic, then the root form is set up.
	 */
	@Test
	public void theRootFormStartsTheApplication() throws InterruptedException {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ClsAppPsl);
		RootForm root = start();

		ClsAppPsl app = ClsAppPsl.getInstance();
		assertTrue(app.isStartupDone());
		assertEquals("Private Predefined Store", app.getActiveStoreDescription());
		assertTrue(root.findViewById(R.id.LBL_APPLICATION_NAME) != null);
		assertEquals("http://127.0.0.1:8080/psl/", app.getServerFullUrl());
	}

	/**
	 * The server's URL is a setting: a JVM system property overrides the settings asset.
	 */
	@Test
	public void aSystemPropertyPointsTheApplicationAtAnotherServer() throws InterruptedException {
		System.setProperty("ApplicationServerUrl", "http://10.0.2.2:9000");
		start();

		assertEquals("http://10.0.2.2:9000/psl/", ClsAppPsl.getInstance().getServerFullUrl());
	}
}
