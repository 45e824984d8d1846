package app.core.net;

/**
 * Base URLs end with "/", so a page path can be appended: "http://host/app" gives "http://host/app/".
 */
public class UrlHelper {

	public static String normalizeUrl(String url) {
		// A URL already ending in "/" is kept as it is, so calling this twice adds nothing.
		return url.endsWith("/") ? url : url + "/";
	}
}
