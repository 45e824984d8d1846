package org.torsaNix.guiComponents;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.solbeVex.psl.R;

import java.lang.ref.WeakReference;

import org.torsaNix.ViewUtils;

/**
 * Popup window with an arrow pointing at the view it is shown for.
 */
public class ModalDialog {
	/**
	 * Only the most recently shown dialog is tracked, and weakly, so dismissCurrent does not keep
	 * it alive.
	 */
	private static WeakReference<ModalDialog> current;

	private ImageView arrowDown;
	private ImageView arrowUp;
	private LayoutInflater inflater;
	private Activity activity;
	private View contentView;
	private View customView;
	private PopupWindow popupWindow;
	private WindowManager windowManager;
	private FrameLayout contentLayout;


	private int popupHeight;
	private int popupWidth;
	// 1: grow from left, 2: grow from right, 3: grow from center, 4: reflect, 5: chosen from the position
	private int animationMode;
	private Drawable background = null;
	/**
	 * margin is in dp and converted when used; edgeMargin is applied to the arrow in pixels as
	 * given.
	 */
	private final int margin;
	private final int edgeMargin;
	
	/**
	 * Top of the visible window frame, which lies below the status bar.
	 */
	private int getVisibleTop() {
		Rect r = new Rect();
		Window w = activity.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	private void initViews(int layoutID, int windowStyle, int arrowUp,
			int arrowDown) {
		// Inflated without a parent, so the layout params are set explicitly below.
		contentView = inflater.inflate(layoutID, null);

		this.arrowDown = ViewUtils.findImageView(contentView, R.id.IMG_ARROW_DOWN);
		this.arrowDown.setImageResource(arrowDown);

		this.arrowUp = ViewUtils.findImageView(contentView, R.id.IMG_ARROW_UP);
		this.arrowUp.setImageResource(arrowUp);
		contentLayout = ViewUtils.findView(contentView, R.id.LYT_CONTENT, FrameLayout.class);
		contentLayout.setBackgroundResource(windowStyle);

		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		popupWindow.setContentView(contentView);

	}
	/**
	 * Keeps the popup at least 100dp wide, or the display width if that is narrower.
	 */
	private void limitWidth(int displayWidth, ViewGroup.LayoutParams params) {
		int threshold = ViewUtils.dpToPixelsInt(activity.getResources(), 100);
		int listWidth = Math.min(displayWidth, threshold);
		if (popupWidth < listWidth) {
			params.width = listWidth;
			popupWidth = listWidth;
		}
	}

	/**
	 * The arrow is centred on requestedX and clamped to edgeMargin from either side. For example,
	 * width 400, arrow 40, edgeMargin 10 and requestedX 395 clamp from 375 to 350. Both arrows are
	 * clamped with arrowUp's width.
	 */
	private void positionArrow(int idArrow, int requestedX, int dialogWidth) {
		// Arrow Positioning
		// (the arrow is positioned at the requested point unless it runs
		// into one of the edges)
		ImageView img = idArrow == R.id.IMG_ARROW_UP ? arrowUp : arrowDown;
		ImageView img2 = idArrow == R.id.IMG_ARROW_UP ? arrowDown : arrowUp;

		img.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) img
				.getLayoutParams();
		int marginLeft = requestedX - arrowUp.getMeasuredWidth() / 2;
		if (marginLeft < edgeMargin)
			marginLeft = edgeMargin;
		else if (marginLeft > dialogWidth - arrowUp.getMeasuredWidth()
				- edgeMargin)
			marginLeft = dialogWidth - arrowUp.getMeasuredWidth()
					- edgeMargin;

		param.leftMargin = marginLeft;
		//Use Hidden instead of Gone so the arrow keeps taking part in the measurement.
		img2.setVisibility(View.INVISIBLE);
	}

	/**
	 * The constructor
	 * 
	 * @param backgroundResource
	 *            - The resource to use to draw the Background.
	 * @param arrowUp
	 *            - The resource to use to draw the ArrowUp image.
	 * @param arrowDown
	 *            - The resource to use to draw the ArrowDown image.
	 * @param margin
	 *            - The margin to use when the popup requires resizing if it is too big.
	 * @param edgeMargin
	 *            - The margin to use when the arrow must be reajusted
	 */
	public ModalDialog(Activity activity, int backgroundResource, int arrowUp, int arrowDown, int margin, int edgeMargin) {
		this.margin = margin;
		this.edgeMargin = edgeMargin;
		this.activity = activity;

		popupWindow = new PopupWindow(activity);
		// ACTION_OUTSIDE is only delivered because prepare sets the window outside-touchable.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) activity
				.getSystemService(android.content.Context.WINDOW_SERVICE);

		inflater = (LayoutInflater) activity
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		initViews(R.layout.lyt_itf_popup, backgroundResource, arrowUp, arrowDown);

		// Animation chosen from the anchor position by default.
		this.animationMode = 5;

	}

	// ===============================================================================
	// HELPERS

	/**
	 * @return Whether the popup is showing
	 */
	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	/**
	 * Clears the reference only while its dialog still exists.
	 */
	public static void dismissCurrent() {
		if (current != null) {
			ModalDialog currentDialog = current.get();
			if (currentDialog != null) {
				if (currentDialog.isShowing())
					currentDialog.dismiss();
				current.clear();
			}
		}
	}
	public View getCustomView() {
		return customView;
	}

	/**
	 * Simply dismisses the popup.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Prepares the popup window before it is shown.
	 * 
	 * @throws IllegalStateException
	 *             if the content view of the popup has not been inflated.
	 */
	protected void prepare() {
		// onPrepare runs before the window settings, so subclasses cannot override those. Without
		// a background an empty BitmapDrawable is set instead.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepare();
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// The popup does not need the soft keyboard.
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		popupWindow.setContentView(contentView);

	}

	/**
	 * Sets the animation style of the popup based on the animationMode field.
	 */
	public void applyAnimation(int displayWidth, int requestedX, boolean onTop) {
		// set animation style

		int drawableLeftCenter = (requestedX - arrowUp.getMeasuredWidth() / 2);

		switch (animationMode) {
		case 1: // grow from left
			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
			break;
		case 2: // grow from right
			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;
		case 3: // grow from center
			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;
		case 4: // reflect
			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
							: R.style.Animations_PopDownMenu_Reflect);
			break;
		case 5: // chosen from the position
			if (drawableLeftCenter <= displayWidth / 4) {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (drawableLeftCenter > displayWidth / 4
					&& drawableLeftCenter < 3 * (displayWidth / 4)) {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);
			} else {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
								: R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}

	/**
	 * Inflates the given layout and adds it to the content of the popup.
	 */
	public void setCustomLayout(int layoutResId) {
		// Each call adds one more view to the content layout; getCustomView returns only the last.
		customView = inflater.inflate(layoutResId, null);
		contentLayout.addView(customView);
	}

	// ===============================================================================
	// SENSITIVE METHODS

	/**
	 * Called while the popup is being prepared, before it is shown. Allows
	 * shallow changes on the view being shown.
	 */
	protected void onPrepare() {

	}

	/**
	 * <p>
	 * Displays the popup. This is used to position the Popup in the right place
	 * depending on the requested anchor.
	 * </p>
	 * <p>
	 * It will decide the position of the arrow as well as the size needed for
	 * the popup.
	 * </p>
	 * 
	 * @param anchor
	 *            - The view the popup will be showing under.
	 * */
	public void show(View anchor) {
		// Content must already be inflated, or prepare throws IllegalStateException.
		prepare();

		// Measure the requested anchor to see where it's positioned, as well as
		// it's measurements.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// Adjust width and height of the drawable content
		contentLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Obtain the display measurements
		int displayWidth = windowManager.getDefaultDisplay().getWidth();
		int displayHeight = windowManager.getDefaultDisplay().getHeight();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(displayWidth,
				View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(displayHeight,
				View.MeasureSpec.AT_MOST);

		// for measuring we advertise that we want to have the most space
		// possible (the display size)
		contentView.measure(widthSpec, heightSpec);

		popupHeight = contentView.getMeasuredHeight();
		popupWidth = contentView.getMeasuredWidth();
		limitWidth(displayWidth, contentLayout.getLayoutParams());
		int originalX;
		// A popup that would overflow on the right is right-aligned with the anchor. For example,
		// display 1080, anchor at 900 with width 100 and popup 300 gives x 700, never below 0.
		if (anchorRect.left + popupWidth > displayWidth) {
			// Align the right edges, without passing the left bound of the display
			originalX = anchorRect.left - (popupWidth - anchor.getWidth());
			if (originalX < 0)
				originalX = 0;
		} else if (anchor.getWidth() > popupWidth) {
			// Center the popup on a wider anchor
			originalX = anchorRect.centerX() - (popupWidth / 2);
		} else {
			originalX = anchorRect.left;
		}

		// Arrow Positioning
		int displayLeft = anchorRect.centerX() - originalX;

		// Find the top of the visible region.
		int top = getVisibleTop();

		// get the amount if space from both top and the bottom of our anchor
		int trueTopSpace = anchorRect.top - top;
		int bottomSpace = displayHeight - anchorRect.bottom;

		// See which side has more room, to figure out which side we'll favor.
		boolean onTop = trueTopSpace > bottomSpace;

		int originalY;
		// Height removed from the available space when the popup must be clamped,
		// based on the margin.
		int calculatedHeight = ViewUtils.dpToPixelsInt(
				activity.getResources(), margin) * 2;
		// If we're at the top
		if (onTop) {
			// Use the space from the top to the anchor
			originalY = top;
			// If the popup doesn't fit, clamp its height; otherwise place it
			// right above the anchor.
			if (popupHeight > trueTopSpace) {
				// A clamped popup starts at the visible top with height equal to the space minus
				// twice the margin in pixels.
				contentLayout.getLayoutParams().height = trueTopSpace
						- calculatedHeight;
				contentView.measure(widthSpec, heightSpec);
				popupHeight = contentView.getMeasuredHeight();
			} else {
				originalY = anchorRect.top - popupHeight;
				contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			// Use the space from the bottom of the anchor to the end of the
			// display as the popup height, but only if the popupHeight is too
			// big, otherwise use it as it is
			originalY = anchorRect.bottom;
			if (popupHeight > bottomSpace) {
				contentLayout.getLayoutParams().height = bottomSpace
						- calculatedHeight;
				contentView.measure(widthSpec, heightSpec);
				popupHeight = contentView.getMeasuredHeight();
			} else {
				contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		// When we know if we're on top or on the bottom, position the arrow
		// accordingly.
		int indicator = (onTop) ? R.id.IMG_ARROW_DOWN : R.id.IMG_ARROW_UP;
		positionArrow(indicator, displayLeft, popupWidth);
		applyAnimation(displayWidth, anchorRect.centerX(), onTop);
		// Begin rendering and show the popup
		current = new WeakReference<>(this);
		popupWindow.setWidth(popupWidth);
		popupWindow.setHeight(popupHeight);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, originalX, originalY);

	}
	

}
