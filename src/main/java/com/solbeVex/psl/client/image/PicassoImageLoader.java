/*
 * Delegates each ImageLoader request to one Picasso instance, built once in the constructor from
 * the given context and reused for every load.
 */
package com.solbeVex.psl.client.image;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * ImageLoader backed by Square's Picasso.
 */
public class PicassoImageLoader implements ImageLoader {

	Picasso picasso;

	public PicassoImageLoader(Context context) {
		// Configure Picasso
		picasso = new Picasso.Builder(context).build();
	}

	@Override
	public void load(String url, ImageView imageView, int placeHolder, int error) {
		// The placeholder resource shows while the URL is fetched; the error resource replaces it
		// if the fetch fails.
		picasso.load(url)
				.placeholder(placeHolder)
				.error(error)
				.into(imageView);
	}
}
