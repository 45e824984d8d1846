package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

	private static void write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	/**
	 * CrashHandler saved the error that ended the last run; the next start shows it, with its
	 * technical details, once.
	 */
	@Test
	public void theNextStartShowsTheErrorThatEndedTheLastRunOnce() throws Exception {
		// The crash files are read from the app's files directory when the app starts.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(dir, "error_message.txt"), "The list could not be read");
		write(new File(dir, "technical_error.txt"), "java.lang.IllegalStateException at FrmItemList");

		AppTestRun.start();
		String shown = AppTestRun.dialogMessage();
		assertTrue(shown.startsWith("The application is recovering from an unexpected error."));
		assertTrue(shown.contains("The list could not be read") && shown.contains("IllegalStateException at FrmItemList"));
		// Both files are deleted once they are shown, which is what makes the message appear only
		// once.
		assertFalse(new File(dir, "error_message.txt").exists());
		assertFalse(new File(dir, "technical_error.txt").exists());

		// and it is reported: the report waits in the app's log, which stores it
		ClsAppPsl app = ClsAppPsl.getInstance();
		app.persistLog();
		// persistLog stores in the background: the flag is set right after the call, and the wait
		// ends when it clears.
		assertTrue(app.isPersistingLog());
		AppTestRun.waitFor(() -> !app.isPersistingLog());
	}
}
