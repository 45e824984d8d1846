/*
 * Opens an Android raw resource by ID and wraps it in a DataSource reader decoded with the given
 * encoding. Because the resource has no name here, it is labelled with its ID. A null stream
 * raises AppException.
 */
package app.android;

import android.content.Context;

import app.error.AppException;
import app.common.assets.DataSource;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceLoader {
	public static DataSource openRawResource2(int i_id, String i_strEncoding, Context i_context) {
		InputStream inpstm = i_context.getResources().openRawResource(i_id);
		if (inpstm == null) {
			String strCause = "Cannot open the corresponding string resource file.\nFile ID: " + i_id;
			throw new AppException(strCause);
		}
		InputStreamReader rdr = DataSource.createReader(inpstm, i_strEncoding);
		String strResourceName = "File ID: " + i_id;
		return new DataSource(rdr, "Resource", strResourceName, i_strEncoding, "[RAW ANDROID RESOURCE]");
	}
}
