package org.torsaNix.guiComponents.fastScroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;

import com.solbeVex.psl.R;

import app.callback.ResultHolder;

import org.torsaNix.ViewUtils;
import org.torsaNix.guiComponents.Gate;

/**
 * Fast scroll bar laid over the list it sits beside: dragging the bar at the right edge jumps to
 * the sections of the list's adapter and shows the current section's title. It is open, as a Gate,
 * while the user drags, and shows only when the adapter has sections.
 */
public class ItfFastScroll extends View implements Gate {
	/**
	 * Touches left of this strip go to the list.
	 */
	private static final int BAR_WIDTH_DP = 24;
	private ListView listView;
	/**
	 * Empty until refresh, and the view is hidden while empty.
	 */
	private Object[] sections = new Object[0];
	/**
	 * -1 means no section is shown.
	 */
	private int currentSection = -1;
	private boolean open = false;
	private FastScrollSize overlaySize = FastScrollSize.SMALL;
	private ResultHolder<FastScrollEvent> onEndScroll;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ItfFastScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int getBarWidth() {
		return ViewUtils.dpToPixelsInt(this, BAR_WIDTH_DP);
	}

	// The list is the ListView among this view's siblings.
	private void findListView() {
		// The parent has to be a ViewGroup; the last ListView among the children wins.
		ViewGroup parent = (ViewGroup) getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof ListView) {
				listView = (ListView) parent.getChildAt(i);
			}
		}
	}

	/**
	 * Reads the sections again from the list's adapter; called whenever the list changes.
	 */
	public void refresh() {
		// Found on the first refresh and kept, so refresh has to run before touches reach
		// scrollTo.
		if (listView == null) {
			findListView();
		}
		Adapter adapter = listView.getAdapter();
		if (adapter instanceof SectionIndexer) {
			sections = ((SectionIndexer) adapter).getSections();
		} else {
			sections = new Object[0];
		}
		// Hidden with no sections, so it takes no touches and scrollTo always has a section to
		// pick.
		setVisibility(sections.length > 0 ? View.VISIBLE : View.GONE);
		invalidate();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	public void setObjOnEndScroll(ResultHolder<FastScrollEvent> onEndScroll) {
		this.onEndScroll = onEndScroll;
	}

	public void setOverlaySizeScheme(FastScrollSize overlaySize) {
		this.overlaySize = overlaySize;
	}

	// The bar's height is shared out evenly among the sections.
	private void scrollTo(float y) {
		// E.g. height 1000, 5 sections, y 430 gives 2; y 1000 gives 5, which is clamped to 4.
		int index = (int) (y * sections.length / getHeight());
		if (index < 0) {
			index = 0;
		}
		if (index >= sections.length) {
			index = sections.length - 1;
		}
		currentSection = index;
		// This is the same adapter refresh found to be a SectionIndexer.
		SectionIndexer indexer = (SectionIndexer) listView.getAdapter();
		listView.setSelection(indexer.getPositionForSection(index));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches outside the bar are left to the list below.
			if (event.getX() < getWidth() - getBarWidth()) {
				return false;
			}
			open = true;
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Closing the gate lets held-back work resume, before the end callback runs.
			open = false;
			currentSection = -1;
			invalidate();
			if (onEndScroll != null) {
				onEndScroll.onResult(new FastScrollEvent());
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		paint.setColor(ContextCompat.getColor(getContext(), R.color.fast_scroll_bar));
		canvas.drawRect(width - getBarWidth(), 0, width, getHeight(), paint);
		if (!open || currentSection < 0) {
			return;
		}
		// A square box for a letter, a box most of the width wide for a name.
		int boxHeight = ViewUtils.dpToPixelsInt(this, 80);
		// E.g. width 1080 makes a NORMAL box 810 px wide.
		int boxWidth = overlaySize == FastScrollSize.SMALL ? boxHeight : width * 3 / 4;
		float left = (width - boxWidth) / 2f;
		float top = (getHeight() - boxHeight) / 2f;
		paint.setColor(ContextCompat.getColor(getContext(), R.color.fast_scroll_overlay));
		canvas.drawRect(left, top, left + boxWidth, top + boxHeight, paint);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.fast_scroll_text));
		paint.setTextSize(ViewUtils.dpToPixels(this, 32));
		paint.setTextAlign(Paint.Align.CENTER);
		String title = String.valueOf(sections[currentSection]);
		// The text size stands in for its height, so the text sits near the box's middle.
		canvas.drawText(title, width / 2f, top + (boxHeight + paint.getTextSize()) / 2f, paint);
	}
}
