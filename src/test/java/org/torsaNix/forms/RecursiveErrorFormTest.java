/*
 * Robolectric test that seeds the app's files directory with a first error and a second error
 * raised while recovering, then creates FrmDetail. It checks that both messages and traces appear
 * in one label, that the two message files are removed, and that the form content is never built.
 * It then checks that the email report button starts a chooser whose send intent carries the
 * second failure.
 */
package org.torsaNix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solbeVex.psl.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RecursiveErrorFormTest {

	/**
	 * Overwrites any existing file of that name, and try-with-resources closes the writer even if
	 * the write throws.
	 */
	private static void write(File dir, String name, String text) throws Exception {
		try (FileWriter writer = new FileWriter(new File(dir, name))) {
			writer.write(text);
		}
	}

	@Test
	public void aCrashWhileRecoveringIsShownOnceAndCanBeReported() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		write(dir, "error_message.txt", "First failure");
		write(dir, "technical_error.txt", "first trace");
		write(dir, "recursive_error_message.txt", "Second failure");
		write(dir, "recursive_technical_error.txt", "second trace");

		// Only create() runs, so the error display must happen during onCreate.
		FrmDetail form = Robolectric.buildActivity(FrmDetail.class).create().get();
		String shown = ((TextView) form.findViewById(R.id.LBL_ERROR)).getText().toString();
		assertTrue(shown.contains("Second failure") && shown.contains("second trace"));
		assertTrue(shown.contains("First failure") && shown.contains("first trace"));
		// Only the two message files are checked here; the trace files may remain.
		assertFalse(new File(dir, "recursive_error_message.txt").exists());
		assertFalse(new File(dir, "error_message.txt").exists());
		// the form itself was not set up
		assertNull(form.findViewById(R.id.LYT_FORM_CONTENT));

		form.findViewById(R.id.BTN_REPORT_BY_EMAIL).performClick();
		Intent chooser = shadowOf(form).getNextStartedActivity();
		// The started activity is the chooser, so the real email intent is read from its
		// EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Second failure"));
	}
}
