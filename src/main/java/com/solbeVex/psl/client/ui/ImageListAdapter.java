/*
 * Shows image search results as thumbnails. Each recycled row keeps its ImageView as the view tag;
 * a null item gets the placeholder drawable, any other item has its thumbnail URL handed to the
 * shared ImageLoader with loading and error drawables. The static loader must be injected through
 * setImageLoader before any row is drawn.
 */
package com.solbeVex.psl.client.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.image.ImageLoader;
import com.solbeVex.psl.client.imagesearch.ImageResult;

import java.util.List;

import org.torsaNix.ViewUtils;

public class ImageListAdapter extends ArrayAdapter<ImageResult> {
	// Variables
	private LayoutInflater inflater;
	// Globals
	private static ImageLoader imageLoader;
	private Drawable placeholderDrawable;

	// Generic constructor
	public ImageListAdapter(Context context, List<ImageResult> data) {
		super(context, R.layout.elm_image, data);
		this.inflater = LayoutInflater.from(context);
		// Loaded once per adapter and reused for every null item.
		this.placeholderDrawable = context.getResources().getDrawable(R.drawable.loading);
	}

	// Static readers and writers
	/** Injects Image loader object */
	public static void setImageLoader(ImageLoader imageLoader) {
		ImageListAdapter.imageLoader = imageLoader;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView holder;
		if (convertView == null) {
			// Inflated against the parent with attachToRoot false, so parent layout parameters
			// apply without adding the view twice.
			convertView = inflater.inflate(R.layout.elm_image, parent,false);
			holder = ViewUtils.findImageView(convertView, R.id.PCT_IMAGE);
			convertView.setTag(holder);
		} else {
			holder = (ImageView)convertView.getTag();
		}
		ImageResult item = getItem(position);
		if (item == null) {
			holder.setImageDrawable(placeholderDrawable);
		} else {
			imageLoader.load(item.getThumbUrl(),holder,R.drawable.loading_64,
					R.drawable.loading_error_64);	
		}
		return convertView;
	} // End of getView()
} // End of ImageListAdapter class
