package com.solbeVex.psl.client.image;

import android.widget.ImageView;

/**
 * Loads remote images into image views.
 */
public interface ImageLoader {
	/**
	 * placeHolder and error are image resource IDs shown while loading and on failure.
	 */
	void load(String url, ImageView imageView, int placeHolder, int error);
}
