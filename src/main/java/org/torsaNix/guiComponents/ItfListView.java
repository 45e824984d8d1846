/*
 * List view backed by a TableDtoAdapter that is created at construction. Binding a value replaces
 * the adapter's ItemSequence, and reading the value returns all of the adapter's rows. The period
 * key runs the long-click listener on the selected item, so the item menu can be reached from a
 * keyboard. Data transfer is off by default.
 */
package org.torsaNix.guiComponents;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.torsaNix.adapter.TableDtoAdapter;
import web.form.ItemSequence;

public class ItfListView extends ListView implements DataBindable {

	private boolean dataTransferEnabled = false;

	public ItfListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAdapter();
	}

	private void setupAdapter() {
		TableDtoAdapter adapt = new TableDtoAdapter();
		setAdapter(adapt);
	}

	@Override
	public Object getValue() {
		TableDtoAdapter adapter = getItemAdapter();
		return adapter.getAllRows();
	}

	@Override
	public boolean isDataTransferEnabled() {
		return dataTransferEnabled;
	}

	@Override
	public boolean acceptsValue(Object value) {
		if(value == null) return true;
		if(value instanceof ItemSequence) return true;
		return false;
	}

	public View getChildAtPosition(int position){
		View v;
		// Converts an adapter position to a child index, because only visible rows exist as
		// children. For example, with first visible position 10 and one header, position 12 gives
		// 12 - (10 - 1) = 3. Rows off screen return null.
		int idx = position -(getFirstVisiblePosition() - getHeaderViewsCount());
		if 	(( idx < 0) || (idx >= getChildCount())) return null;
		v = getChildAt(idx);
		return v;
	}

	/**
	 * The cast holds because both setupAdapter and setListAdapter install a TableDtoAdapter.
	 */
	public TableDtoAdapter getItemAdapter() {
		return (TableDtoAdapter) getAdapter();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, not auto-repeats. The key is consumed even when no item
		// is selected.
		if (event.getRepeatCount() == 0) {
			if(keyCode == KeyEvent.KEYCODE_PERIOD){
				int pos = getSelectedItemPosition();
				if(pos == ListView.INVALID_POSITION) return true;
				OnItemLongClickListener listener = getOnItemLongClickListener();
				if(listener != null) listener.onItemLongClick(this, getChildAtPosition(pos), pos, getItemIdAtPosition(pos));
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setDataTransferEnabled(boolean dataTransferEnabled) {
		this.dataTransferEnabled = dataTransferEnabled;
	}

	@Override
	public void setDataTransferValue(Object value) {
		TableDtoAdapter adapter = getItemAdapter();
		// Null gives an empty sequence, which clears the list. Any other value is cast to
		// ItemSequence, as acceptsValue allows.
		if(value == null) adapter.setData(new ItemSequence());
		else adapter.setData((ItemSequence) value);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		super.setFastScrollEnabled(enabled);
		if(!enabled) return;
		if(Build.VERSION.SDK_INT >= 14) return;
		// On older platforms, simulate a size change to force the list to recompute its layout
		int w = getWidth();
		int h = getHeight();
		onSizeChanged(w, h, w, h);
	}

	public void setListAdapter(TableDtoAdapter itemAdapter) {
		setAdapter(itemAdapter);
	}
}
