package com.solbeVex.psl.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbeVex.psl.client.forms.FrmMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the program in its host, Robolectric, the way Android does: ClsAppPsl, then the launcher
 * FrmMenu, then whatever form the menu opens (on a first run the welcome wizard). Prints the title
 * and the visible texts of each form and draws the last one into a PNG file.
 * Run it with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false (its output is in
 * target/surefire-reports/com.solbeVex.psl.client.Start-output.txt); it is not part of the test
 * suite, its name does not match the surefire patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// setup() runs the form through create, start and resume.
		Activity screen = Robolectric.buildActivity(FrmMenu.class).setup().get();
		Intent next = awaitStart(screen);
		print(screen);
		if (next != null) {
			// Robolectric only records the started intent, so the next form is built here from its
			// class name.
			Class<? extends Activity> form = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(form, next).setup().get();
			print(screen);
		}
		// Robolectric draws pixels only in its NATIVE graphics mode (where its native runtime exists,
		// e.g. -Drobolectric.graphicsMode=NATIVE on x86_64); LEGACY mode draws nothing.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			// The psl.screenshot property overrides the output path.
			screenshot(screen, new File(System.getProperty("psl.screenshot", "target/first-screen.png")));
		} else {
			System.out.println("== no screenshot: Robolectric draws no pixels in its LEGACY graphics mode");
		}
	}

	/**
	 * Runs the main looper until the application has read its start data (on a background thread)
	 * and set up the root form; returns the form the root form opened then, or null.
	 */
	static Intent awaitStart(Activity rootForm) throws InterruptedException {
		// The wait ends once startup is done, or after 200 × 50 ms, 10 s. Past that it goes on
		// without failing.
		for (int i = 0; i < 200 && !ClsAppPsl.getInstance().isStartupDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle runs what was posted as startup finished, before the started form is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(rootForm).getNextStartedActivity();
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		printTexts(screen.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void screenshot(Activity screen, File file) throws IOException {
		View root = screen.getWindow().getDecorView();
		// Each side is kept at least 1, because a form that was never laid out has width and
		// height 0 and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// getAbsoluteFile gives a bare file name a parent, so mkdirs has a directory to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}
}
