/*
 * Maps form-spec input kinds to Android input-type bits and resolves labels marked with a leading
 * ",," through LocalizationManager.
 */
package org.torsaNix.guiComponents;

import android.text.InputType;

import app.error.NetworkException;
import web.form.ComponentSpec;
import app.common.localization.LocalizationManager;
import app.core.text.StringUtil;

public class TranslationUtils {
	public static int inputTypeFor(ComponentSpec.InputType type, boolean readOnly) {
		if (type == ComponentSpec.InputType.ALPHANUMERIC) {
			// A read-only alphanumeric field adds the all-caps flag. Any kind other than the three
			// listed throws NetworkException, and a null kind throws NullPointerException from
			// toString.
			if (readOnly)
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			else
				return InputType.TYPE_CLASS_TEXT;
		} else if (type == ComponentSpec.InputType.DECIMAL) {
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		} else if (type == ComponentSpec.InputType.INTEGER) {
			return InputType.TYPE_CLASS_NUMBER;
		} else {
			String message = "It is impossible to find a valid entry type. Entry type: " + type.toString();
			throw new NetworkException(message);
		}
	}
	
	public static String translateLabel(String label) {
		// E.g. ",,Name" gives the token "Name", which the manager translates or which comes back
		// bare when there is no manager instance; labels without the prefix come back unchanged.
		String flag = StringUtil.substring(label, 0, 2);
		if (!flag.equals(",,"))
			return label;
		String token = StringUtil.substring(label, 2, label.length());
		LocalizationManager manager = LocalizationManager.getInstance();
		if (manager==null)
			return token;
		return manager.translate(token);
	}

}
