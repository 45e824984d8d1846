package app.common.assets;

import java.io.InputStream;

/**
 * Opens the resources shipped with the application by name.
 */
public abstract class ResourceSource {

	public abstract InputStream openStream(String i_strResourceName);

	/**
	 * Same as openStream. Subclasses implement only openStream, and every caller of open gets
	 * their stream.
	 */
	public InputStream open(String i_strResourceName) {
		return openStream(i_strResourceName);
	}

}
