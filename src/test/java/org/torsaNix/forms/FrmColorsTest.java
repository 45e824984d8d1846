/*
 * Opens FrmColors under TestApp and checks its first entry: a text view whose text is a colour
 * resource's name and whose background is that colour.
 */
package org.torsaNix.forms;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solbeVex.psl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FrmColorsTest {

	@Test
	public void showsEachColourUnderItsName() {
		((TestApp) RuntimeEnvironment.getApplication()).start();
		FrmColors form = Robolectric.buildActivity(FrmColors.class).setup().get();

		ViewGroup content = form.findViewById(R.id.LYT_FORM_CONTENT);
		// The list is found by position, as the first child of the content's first child, so a
		// change in the layout's nesting breaks this lookup.
		ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		TextView first = (TextView) list.getChildAt(0);
		assertEquals("gradient_3_light", first.getText().toString());
		// Compares resolved colour ints, so the name and the shown colour must come from the same
		// resource.
		assertEquals(ContextCompat.getColor(form, R.color.gradient_3_light), ((ColorDrawable) first.getBackground()).getColor());
	}
}
