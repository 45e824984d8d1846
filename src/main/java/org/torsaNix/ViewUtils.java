/*
 * Typed view lookups plus a few view helpers. Every finder hands off to one of three generic
 * findView overloads (Activity, Dialog or View). Each overload calls findViewById, passes the
 * result to checkView and then casts it to the requested type. The prefixed aliases near the end
 * forward to those same finders. The other helpers convert dp to pixels, grey out images to look
 * disabled and show an info popup for a menu action.
 */
package org.torsaNix;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;

import app.core.text.StringUtil;

import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfButton;
import org.torsaNix.guiComponents.ItfCheckBox;
import org.torsaNix.guiComponents.ItfDropdown;
import org.torsaNix.guiComponents.ItfLabel;
import org.torsaNix.guiComponents.ItfLinearLayoutGradient;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.ItfRadioButton;
import org.torsaNix.guiComponents.ItfRadioGroup;
import org.torsaNix.guiComponents.ItfTextBox;
import org.torsaNix.guiComponents.ModalDialog;

/**
 * Covers the deprecated single-argument Resources.getDrawable used in getDrawable.
 */
@SuppressWarnings("deprecation")
public class ViewUtils {
	public static LinearLayout findLinearLayout(View parent, int viewId) {
		return findView(parent, viewId, LinearLayout.class);
	}
	/**
	 * Saturation 0 strips all colour, leaving greys. One filter can be passed to
	 * applyDisabledStyle for many images.
	 */
	public static ColorMatrixColorFilter createGrayscaleFilter()
	{
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		return filter;		
	}
	public static ImageView findImageView(Activity activity, int viewId) {
		return findView(activity, viewId, ImageView.class);
	}
	public static ImageView findImageView(View parent, int viewId) {
		return findView(parent, viewId, ImageView.class);
	}
	public static ItfRadioButton findRadioButton(Activity activity, int viewId) {
		return findView(activity, viewId, ItfRadioButton.class);
	}
	public static ItfRadioGroup findRadioGroup(Activity activity, int viewId) {
		return findView(activity, viewId, ItfRadioGroup.class);
	}
	/**
	 * Alpha 150 out of 255 leaves the image about 59% opaque on top of the grey filter.
	 * clearDisabledStyle undoes both changes.
	 */
	public static void applyDisabledStyle(ImageView imageView, ColorMatrixColorFilter colorFilter) 
	{
		imageView.setColorFilter(colorFilter);
		imageView.setAlpha(150);
	}
	public static void clearDisabledStyle(ImageView imageView)
	{
		imageView.clearColorFilter();
		// Set as full opaque
		imageView.setAlpha(255);
	}
	/**
	 * The button's context is cast to Activity, so the button must live in an Activity. The popup
	 * layout must contain LBL_TITLE and LBL_DESCRIPTION.
	 */
	public static void showInfoDialog(View button, MenuAction action)
	{
		Activity activity = (Activity)button.getContext();
		ModalDialog modal = ActionMenuManager.createPopup(activity);
		View popupView = modal.getCustomView();
		TextView lblTitle = findTextView(popupView, R.id.LBL_TITLE);
		TextView lblDescription = findTextView(popupView, R.id.LBL_DESCRIPTION);
		lblTitle.setText(action.getTitle());
		// The description label shows the description set on the action.
		String description = action.getDescription();
		if(StringUtil.isEmpty(description))
		{
			// GONE takes the label out of the layout, and clearing the text leaves no text from an
			// earlier action.
			lblDescription.setVisibility(View.GONE);
			lblDescription.setText("");
		}
		else
		{
			lblDescription.setVisibility(View.VISIBLE);
			lblDescription.setText(description);
		}
		modal.show(button);
	}
	public static ItfTextBox findTextBox(Activity activity, int viewId) {
		return findView(activity, viewId, ItfTextBox.class);
	}
	public static ItfTextBox findTextBox(Dialog dialog, int viewId) {
		return findView(dialog, viewId, ItfTextBox.class);
	}
	// Hook for validating a found view; performs no checks.
	private static void checkView(View view, int viewId, Class<?> classOfWidget) {
	}
	public static ItfActionButton findActionButton(Activity activity, int viewId) {
		return findView(activity, viewId, ItfActionButton.class);
	}
	public static ItfButton findButton(Activity activity, int viewId) {
		return findView(activity, viewId, ItfButton.class);
	}
	public static ItfButton findButton(Dialog view, int viewId) {
		return findView(view, viewId, ItfButton.class);
	}
	public static Button findPlainButton(Activity activity, int viewId) {
		return findView(activity, viewId, Button.class);
	}
	public static Button findPlainButton(Dialog view, int viewId) {
		return findView(view, viewId, Button.class);
	}
	public static ItfCheckBox findCheckBox(Activity activity, int viewId) 
	{
		return findView(activity, viewId, ItfCheckBox.class);
	}
	public static ItfDropdown findDropdown(Activity activity, int viewId) {
		return findView(activity, viewId, ItfDropdown.class);
	}
	/**
	 * Because of erasure, the (T) cast does not check the type here, and classOfWidget is only
	 * handed to checkView. A wrong type shows up as a ClassCastException where the caller stores
	 * the result. If the id is not found, null is returned as is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findView(Activity activity, int viewId, Class<T> classOfWidget) {
		View tmp = activity.findViewById(viewId);
		checkView(tmp, viewId, classOfWidget);
		return (T)tmp;
	}
	/**
	 * Same lookup as the Activity version, searched within the dialog's views.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findView(Dialog view, int viewId, Class<T> classOfWidget) {
		View tmp = view.findViewById(viewId);
		checkView(tmp, viewId, classOfWidget);
		return (T)tmp;
	}
	/**
	 * Same lookup, searched only under the given parent view.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findView(View parent, int viewId, Class<T> classOfWidget) {
		View tmp = parent.findViewById(viewId);
		checkView(tmp, viewId, classOfWidget);
		return (T)tmp;
	}
	/**
	 * applyDimension scales dp by the display density; for example, 16 dp at density 2.0 gives
	 * 32.0 px.
	 */
	public static float dpToPixels(Resources resources, float dp) {
		final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
		return pixels;
	}
	public static float dpToPixels(View view, float dp) {
		final float pixels = dpToPixels(view.getResources(), dp);
		return pixels;
	}
	public static Drawable getDrawable(Resources resources, int id) {
		Drawable d;
		d = resources.getDrawable(id);
		return d;
	}
	/**
	 * The int cast truncates: at density 1.5, 3 dp gives 4.5 and returns 4.
	 */
	public static int dpToPixelsInt(Resources resources, int dp) {
		final int pixels = (int)dpToPixels(resources, dp);
		return pixels;
	}
	public static int dpToPixelsInt(View view, int dp) {
		final int pixels = (int)dpToPixels(view, dp);
		return pixels;
	}
	public static ItfLabel findLabel(Activity activity, int viewId) {
		return findView(activity, viewId, ItfLabel.class);
	}
	public static ItfLabel findLabel(View parent, int viewId) {
		return findView(parent, viewId, ItfLabel.class);
	}
	public static TextView findTextView(Activity activity, int viewId) {
		return findView(activity, viewId, TextView.class);
	}
	public static TextView findTextView(Dialog activity, int viewId) {
		return findView(activity, viewId, TextView.class);
	}
	public static TextView findTextView(View parent, int viewId) {
		return findView(parent, viewId, TextView.class);
	}
	public static ItfListView findListView(Activity activity, int viewId) {
		return findView(activity, viewId, ItfListView.class);
	}
	/**
	 * Returns the platform ListView type rather than ItfListView.
	 */
	public static ListView findListView2(Activity activity, int viewId) {
		return findView(activity, viewId, ListView.class);
	}
	public static ItfLinearLayoutGradient findLinearLayoutGradient(Activity activity, int viewId) {
		return findView(activity, viewId, ItfLinearLayoutGradient.class);
	}
	public static ItfLinearLayoutGradient findLinearLayoutGradient(Dialog parent, int viewId) {
		return findView(parent, viewId, ItfLinearLayoutGradient.class);
	}
	public static LinearLayout findLinearLayout(Activity activity, int viewId) {
		return findView(activity, viewId, LinearLayout.class);
	}
	// The same finders under the names some callers use.
	public static ItfButton btnFindButton(Activity activity, int viewId) {
		return findButton(activity, viewId);
	}
	public static ItfActionButton btnFindActionButton(Activity activity, int viewId) {
		return findActionButton(activity, viewId);
	}
	public static Button btnFindStandardButton(Activity activity, int viewId) {
		return findPlainButton(activity, viewId);
	}
	public static ItfLabel lblFindLabel(Activity activity, int viewId) {
		return findLabel(activity, viewId);
	}
	public static ItfLabel lblFindLabel(View parent, int viewId) {
		return findLabel(parent, viewId);
	}
	public static TextView lblFindStandardLabel(View parent, int viewId) {
		return findTextView(parent, viewId);
	}
	public static ImageView pctFindImageView(Activity activity, int viewId) {
		return findImageView(activity, viewId);
	}
	public static ImageView pctFindImageView(View parent, int viewId) {
		return findImageView(parent, viewId);
	}
	public static LinearLayout lytFindLinearLayout(Activity activity, int viewId) {
		return findLinearLayout(activity, viewId);
	}
	public static ItfCheckBox chkFindCheckBox(Activity activity, int viewId) {
		return findCheckBox(activity, viewId);
	}
	public static ItfDropdown cmbFindDropdown(Activity activity, int viewId) {
		return findDropdown(activity, viewId);
	}
	public static ItfRadioButton rdbFindRadioButton(Activity activity, int viewId) {
		return findRadioButton(activity, viewId);
	}
	public static ItfRadioGroup rdgFindRadioGroup(Activity activity, int viewId) {
		return findRadioGroup(activity, viewId);
	}
	public static ItfTextBox txtFindTextBox(Activity activity, int viewId) {
		return findTextBox(activity, viewId);
	}
	/**
	 * Alias of findListView2.
	 */
	public static ListView findStandardListView(Activity activity, int viewId) {
		return findListView2(activity, viewId);
	}
	/**
	 * Alias of getDrawable.
	 */
	public static Drawable imgGetDrawable(Resources resources, int id) {
		return getDrawable(resources, id);
	}
}
