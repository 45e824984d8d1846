/*
 * Records any uncaught exception in text files under the app's files directory, then relaunches
 * the launch activity and ends the process so that the next start can report it. A first crash
 * writes error_message.txt and technical_error.txt. A crash while error_message.txt still exists
 * writes the recursive_ pair instead. On a later start, showRecoveryDialog shows and reports the
 * first pair and deleteErrorFiles clears it. reportRecursiveStartup merges all four files into one
 * form, deletes them and sets recoveryMode.
 */
package org.torsaNix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import app.report.Report;
import app.error.ErrorReporter;
import app.core.i18n.Translator;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.forms.RecursiveErrorForm;

/**
 * Sets as a global handler for any error that can crash the app.
 * The handler writes the error to a file and the app exits at the end of every crash.
 * On the next startup a dialog is shown indicating a recovery process is happening, and the error is reported.
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final ItfApplicationBase app;
	private boolean recoveryMode = false;

	public CrashHandler(ItfApplicationBase app) {
		this.app = app;
	}
	
	/**
	 * Only the message file is checked; a technical file on its own does not count as a pending
	 * error.
	 */
	private boolean hasErrorFile(boolean recursive) {
		File rootDir = app.getFilesDir();
		String fileName = recursive ? "recursive_error_message.txt" : "error_message.txt";
		File errorFile = new File(rootDir, fileName);
		if(errorFile.exists()) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Builds an ERROR report tagged with the technical text and SOURCE=CLIENT, and hands it to the
	 * application's report queue.
	 */
	private void reportError(String errorText, String technicalText) {
		Report report = new Report(errorText, app.getStrDeviceId(), "ERROR");
		report.addValue("TECHNICAL_ERROR", technicalText);
		report.addValue("SOURCE", "CLIENT");
		app.sendErrorReport(report);
	}
	
	/**
	 * Does nothing when no activity is current. CLEAR_TOP makes the launch activity come up with
	 * no activities above it.
	 */
	private void restartLaunchActivity() {
		Activity activity = app.getCurrentActivity();
		if (activity != null) {
			PackageManager pm = activity.getPackageManager();
			Intent mStartActivity = pm.getLaunchIntentForPackage(activity.getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(mStartActivity);
		}
	}

	/**
	 * A missing file gives "". Each line gets a trailing newline, so a file holding "a\nb" reads
	 * back as "a\nb\n". A read error keeps the text read up to that point.
	 */
	private String readFileText(File file) {
		FileReader reader;
		try {
			reader = new FileReader(file);
		} catch (FileNotFoundException e) { return ""; }
		BufferedReader in = new BufferedReader(reader);
		StringBuilder builder = new StringBuilder();
		try {
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				builder.append(line);
				builder.append("\n");
			}
		} catch (IOException ignored) {}

		try {
			in.close();
		} catch (IOException ignored) {}
		return builder.toString();
	}

	private void writeErrorFiles(String errorText, String technicalError) {
		File rootDir = app.getFilesDir();
		File errorFile;
		String errorFileName;
		errorFile = new File(rootDir, "error_message.txt");
		// An existing first-crash message means the app crashed again before that error was
		// cleared, so the new error goes to the recursive pair.
		if(!errorFile.exists()) {
			errorFileName = "technical_error.txt";
		}else {
			errorFile = new File(rootDir, "recursive_error_message.txt");
			errorFileName = "recursive_technical_error.txt";
		}
		
		FileOutputStream stream;
		try {
			// If the message file cannot be opened, neither file is written.
			stream = new FileOutputStream(errorFile);
		} catch (FileNotFoundException ignored) { return; }
		
		OutputStreamWriter writer = new OutputStreamWriter(stream);
		try {
			writer.write(errorText);
			writer.close();
		} catch (IOException ignored) { return; }

		errorFile = new File(rootDir, errorFileName);
		try {
			stream = new FileOutputStream(errorFile);
		} catch (FileNotFoundException ignored) { return; }
		writer = new OutputStreamWriter(stream);
		try {
			writer.write(technicalError);
			writer.close();
		} catch (IOException ignored) { }
	}
	
	public boolean hasPendingError() {
		return hasErrorFile(false);
	}
	
	/**
	 * Deletes only the first-crash pair. The recursive pair is removed only by
	 * reportRecursiveStartup.
	 */
	public void deleteErrorFiles() {
		File rootDir = app.getFilesDir();
		File errorFile = new File(rootDir, "error_message.txt");
		errorFile.delete();
		errorFile = new File(rootDir, "technical_error.txt");
		errorFile.delete();
	}
	
	/**
	 * Does nothing without a pending error or a current activity. The translated header is part of
	 * both the dialog text and the reported text. The files are not deleted here.
	 */
	public void showRecoveryDialog() {
		if(!hasPendingError()) {
			return;
		}
		Activity activity = app.getCurrentActivity();
		if(activity == null) {
			return;
		}
		String header = Translator.translate("The application is recovering from an unexpected error.");
		File rootDir = app.getFilesDir();
		String errorText = header + "\n" + readFileText(new File(rootDir, "error_message.txt"));
		String technicalText = readFileText(new File(rootDir, "technical_error.txt"));
		Dialogs.showUnexpectedError(errorText, technicalText, activity);

		reportError(errorText, technicalText);
	}

	public void reportRecursiveStartup(Activity activity) {
		if(!hasErrorFile(true)) {
			return;
		}
		recoveryMode = true;
		File rootDir = app.getFilesDir();

		String errorText = "A recursive startup error has been detected.";
		errorText += "\n\nError message:";
		errorText += "\n----------------------------------";
		File errorFile = new File(rootDir, "recursive_error_message.txt");
		errorText += "\n" + readFileText(errorFile);
		// Each file is deleted right after it is read, so the same crash is not reported on a
		// later start.
		errorFile.delete();

		errorText += "\n\nTechnical error message:";
		errorText += "\n----------------------------------";
		errorFile = new File(rootDir, "recursive_technical_error.txt");
		errorText += "\n" + readFileText(errorFile);
		errorFile.delete();

		// NOW PREVIOUS ERROR (the one that causes the recursive one)

		errorText += "\n\nPrevious error message:";
		errorText += "\n----------------------------------";
		errorFile = new File(rootDir, "error_message.txt");
		errorText += "\n" + readFileText(errorFile);
		errorFile.delete();

		errorText += "\n\nPrevious technical error message:";
		errorText += "\n----------------------------------";
		errorFile = new File(rootDir, "technical_error.txt");
		errorText += "\n" + readFileText(errorFile);
		errorFile.delete();

		// The form is shown on the activity the caller passed in, not on the application's current
		// activity.
		RecursiveErrorForm form = new RecursiveErrorForm();
		form.frmForm = activity;
		form.strError = errorText;

		form.display();
	}

	public boolean isRecoveryMode() {
		return recoveryMode;
	}

	public void setRecoveryMode(boolean b) {
		recoveryMode = b;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		String errorText = ErrorReporter.describeError(e);
		String technicalText = ErrorReporter.buildReport(errorText, e);
		// With no application there is no files directory, so the error is only logged.
		if(app != null) {
			writeErrorFiles(errorText, technicalText);
		}else {
			Log.e("UNEXPECTED", errorText);
		}
		
		// The relaunch intent must be sent before System.exit ends the process.
		restartLaunchActivity();
		System.exit(1);
	}
	
}
