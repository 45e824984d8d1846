/*
 * Maps logical resource names to Android raw resource IDs and opens them as streams for
 * ResourceSource callers. Names must be registered with registerId before openStream. An unknown
 * name, or a null stream from Resources, raises AppException.
 */
package app.android;

import android.content.res.Resources;

import app.collection.StringKeyMap;
import app.error.AppException;
import app.common.assets.ResourceSource;

import java.io.InputStream;

public class RawResourceProvider extends ResourceSource {
	private Resources resources;
	private StringKeyMap<Integer> idMap;

	public RawResourceProvider(Resources i_resources) {
		idMap = new StringKeyMap<Integer>();
		resources = i_resources;
	}

	@Override
	public InputStream openStream(String i_strResourceName) {
		if (!idMap.containsKey(i_strResourceName)) {
			String strCause = "The given resource name is not related with any ID\nResource name: " + i_strResourceName;
			throw new AppException(strCause);
		}
		int intID = idMap.intGet(i_strResourceName);
		InputStream inpstm = resources.openRawResource(intID);
		if (inpstm == null) {
			String strCause = "Cannot open the corresponding string resource file.\nResource name: " + i_strResourceName;
			throw new AppException(strCause);
		}
		return inpstm;
	}

	public void registerId(String i_strResourceName, int i_intID) {
		// TypedMap.add rejects an already registered name with ClientException, so an ID cannot be
		// remapped.
		idMap.add(i_strResourceName, i_intID);
	}

}
