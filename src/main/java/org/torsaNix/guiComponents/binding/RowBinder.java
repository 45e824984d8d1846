/*
 * Records a row's image drawable, image URL, headline text, headline visibility and small image
 * drawable, and puts them back onto a holder later. Both saveState and restoreState call
 * applyImage, which decides between loading the URL and reusing the saved drawable. The static
 * image loader must be set through setImageLoader before any holder with an image URL is
 * processed.
 */
package org.torsaNix.guiComponents.binding;

import android.graphics.drawable.Drawable;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageLoader;

import org.torsaNix.guiComponents.Gate;
import org.torsaNix.guiComponents.holder.RowHolder;

public class RowBinder
{
	private static ImageLoader imageLoader;
	private String imageUrl;
	private Drawable icon;
	private Drawable smallIcon;
	private CharSequence text;
	private int visibility;
	private Gate gate;
	/**
	 * Once set, later calls always reload from the URL, whatever the gate says.
	 */
	private boolean loaded = false;

	// Loads the remote image when there is no gate, the gate is not open, or it was loaded before;
	// otherwise the saved drawable is shown again.
	private void applyImage(RowHolder holder)
	{
		// For example, a gate that is open on the first call with a URL shows the saved drawable;
		// after it closes, the URL is loaded and loaded becomes true, so reopening it still loads.
		boolean show = gate != null ? !gate.isOpen() : true;

		if ((imageUrl != null) && (show || loaded))
		{
			imageLoader.load(imageUrl, holder.image, R.drawable.loading, R.drawable.loading_error);
			loaded = true;
		} else
		{
			holder.image.setImageDrawable(icon);
		}
	}

	public static void setImageLoader(ImageLoader serverConnection)
	{
		imageLoader = serverConnection;
	}

	public void saveState(RowHolder holder)
	{
		icon = holder.image.getDrawable();
		imageUrl = holder.imageUrl;
		text = holder.headline.getText();
		visibility = holder.headline.getVisibility();
		smallIcon = holder.smallImage.getDrawable();

		applyImage(holder);
	}

	public void restoreState(RowHolder holder)
	{
		applyImage(holder);
		holder.headline.setText(text);
		holder.headline.setVisibility(visibility);
		holder.smallImage.setImageDrawable(smallIcon);
	}

	public void setGate(Gate gate)
	{
		this.gate = gate;
	}
}
