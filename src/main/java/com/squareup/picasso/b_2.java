package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class b_2 extends RequestHandler {
	// length of "file:///android_asset/"
	private static final int a = 22;
	private final Object c = new Object();

	private final Context b;
	private AssetManager d;

	b_2(Context context) {
		super();
		this.b = context;
	}

	static String j(Request request) {
		return request.uri.toString().substring(a);
	}

	@Override
	public boolean canHandleRequest(Request request) {
		Uri uri = request.uri;
		return "file".equals(uri.getScheme()) &&
				!uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
	}

	@Override
	public RequestHandler.Result load(Request request, int networkPolicy)
			throws IOException {
		// The lock is taken only while the asset manager is still unset, and the second check
		// stops two threads from both fetching it.
		if (d == null) {
			synchronized (c) {
				if (d == null) {
					d = b.getAssets();
				}
			}
		}

		InputStream source = d.open(j(request));

		return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
	}
}
