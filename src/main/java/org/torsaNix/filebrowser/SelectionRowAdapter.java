/*
 * Shows the options of an OptionList as rows with an image, a label and a selected or unselected
 * marker. Rows come from RowHooks, which can also adjust binding and decoration. An option with a
 * null key shows the empty icon. Any other option gets its image URL from the item handler and is
 * loaded through the app's server connection. One RowKey, RowContext and RowState object is reused
 * for every getView call, so hooks should read them only during the call.
 */
package org.torsaNix.filebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageManager;
import com.solbeVex.psl.client.image.ImageLoader;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.ViewUtils;
import org.torsaNix.guiComponents.holder.RowHolder;

import web.form.OptionItem;
import web.form.OptionList;

public class SelectionRowAdapter extends BaseAdapter
{
	/**
	 * The default creates a plain RowHolder and does nothing for binding or decoration; subclasses
	 * override any step.
	 */
	public static class RowHooks
	{
		protected RowHolder createRow(RowKey key)
		{
			return new RowHolder();
		}

		/**
		 * Runs before the image URL is read, so it may replace context.handler for this item.
		 */
		protected void bindRow(RowContext context)
		{
		}

		/**
		 * Runs last, after the label and marker are set, so changes here win.
		 */
		protected void decorateRow(RowState rowState)
		{
		}
	}

	public class RowState
	{
		public RowHolder row;
		public OptionItem data;
	}

	public class RowKey
	{

	}

	public class RowContext
	{
		public OptionItem item;
		public ImageManager handler;

	}

	private final LayoutInflater inflater;
	private final OptionList source;
	private final ItfApplicationBase app;
	private final ImageLoader imageLoader;
	private final Drawable selectedIcon;
	private final Drawable unselectedIcon;
	private final Drawable emptyIcon;
	/**
	 * Must be set, or supplied by bindRow, before a row with a non-null key is drawn, since
	 * getView calls getImageUrl on it.
	 */
	private ImageManager itemHandler = null;
	private final RowContext rowContext = new RowContext();
	private final RowKey rowKey = new RowKey();
	private final RowState rowState = new RowState();

	private RowHooks hooks = new RowHooks();

	public SelectionRowAdapter(Context context, OptionList theSource, int emptyIconResId)
	{
		source = theSource;
		inflater = LayoutInflater.from(context);
		app = ItfApplicationBase.getInstance();
		// The server connection doubles as the image loader.
		imageLoader = app.getServerConnection();
		Resources resources = app.getAppResources();

		selectedIcon = ViewUtils.getDrawable(resources, R.drawable.selected_s2);
		unselectedIcon = ViewUtils.getDrawable(resources, R.drawable.unselected_gray_s2);
		emptyIcon = ViewUtils.getDrawable(resources, emptyIconResId);
	}

	public void setHooks(RowHooks newHooks)
	{
		hooks = newHooks;
	}

	public void setItemHandler(ImageManager imageFieldHandler)
	{
		itemHandler = imageFieldHandler;
	}

	@Override
	public int getCount()
	{
		return source.getItemCount();
	}

	@Override
	public Object getItem(int position)
	{
		// Not implemented
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Not implemented
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result = convertView;
		RowHolder row;

		if (result == null)
		{
			// createView binds the views and stores the holder as the view's tag, which the else
			// branch relies on.
			row = hooks.createRow(rowKey);
			result = row.createView(inflater, parent);
			// Done only for new rows; recycled rows keep these settings.
			row.overlay.setVisibility(View.GONE);
			row.smallImage.setVisibility(View.VISIBLE);
		} else
		{
			row = (RowHolder) result.getTag();
		}

		OptionItem item = source.getItem(position);
		if (item.key == null)
		{
			row.image.setImageDrawable(emptyIcon);
		} else
		{
			rowContext.item = item;
			rowContext.handler = itemHandler;
			hooks.bindRow(rowContext);
			// The handler may be the one set by bindRow, not itemHandler.
			String imageUrl = rowContext.handler.getImageUrl(item.key);
			imageLoader.load(imageUrl, row.image, R.drawable.loading, R.drawable.loading_error);
		}

		row.headline.setText(item.label);

		// Recycled rows always get the marker reset, whichever state they showed before.
		if (source.isSelectedItem(item))
		{
			row.smallImage.setImageDrawable(selectedIcon);
		} else
		{
			row.smallImage.setImageDrawable(unselectedIcon);
		}
		rowState.row = row;
		rowState.data = item;
		hooks.decorateRow(rowState);

		return result;
	}
}
