/*
 * Typed key-value settings stored in a private SharedPreferences file named at construction, which
 * is obtained from the Application held by AppHolder. Reads pass the caller's default straight to
 * SharedPreferences. Dates are kept as strings that ValueCodec formats on write and parses on
 * read. Each put opens its own editor and commits synchronously, so every write is a separate
 * transaction.
 */
package app.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.xml.mapping.ValueCodec;

import java.util.Date;

public class PreferenceStore {
	private final SharedPreferences prefsStorage;
	private final ValueCodec converter;

	public PreferenceStore(String i_strPrefsName) {
		// A null Application here fails the next call, so AppHolder must be set first.
		final Application application = AppHolder.getApplication();
		prefsStorage = application.getSharedPreferences(i_strPrefsName, Context.MODE_PRIVATE);
		converter = new ValueCodec();
	}

	public boolean getBoolean(String i_strKey, boolean i_defaultValue) {
		return prefsStorage.getBoolean(i_strKey, i_defaultValue);
	}

	public Date getDate(String i_strKey) {
		return getDateDefault(i_strKey, null);
	}

	public Date getDateDefault(String i_strKey, Date i_datDefault) {
		final String strValue = prefsStorage.getString(i_strKey, null);
		// A missing key yields the caller's default; a present string is always parsed, never
		// compared with the default.
		if (strValue == null) {
			return i_datDefault;
		} else {
			return converter.parseDate(strValue);
		}
	}

	public int getInt(String i_strKey) {
		return getIntDefault(i_strKey, 0);
	}

	public int getIntDefault(String i_strKey, int i_intDefault) {
		return prefsStorage.getInt(i_strKey, i_intDefault);
	}

	@SuppressLint("ApplySharedPref")
	public void putInt(String i_strKey, int i_intValue) {
		SharedPreferences.Editor prfEditor = prefsStorage.edit();
		prfEditor.putInt(i_strKey, i_intValue);
		// commit blocks until the write is persisted and reports success, which is why the
		// ApplySharedPref lint warning is suppressed.
		prfEditor.commit();
	}

	@SuppressLint("ApplySharedPref")
	public void putString(String i_strKey, String i_strValue) {
		SharedPreferences.Editor prfEditor = prefsStorage.edit();
		prfEditor.putString(i_strKey, i_strValue);
		prfEditor.commit();
	}

	@SuppressLint("ApplySharedPref")
	public void putDate(String i_strKey, Date i_datValue) {

		// Stored as a plain string, so getDate must read it back with the same ValueCodec format.
		final String strValue = converter.formatDate(i_datValue);
		SharedPreferences.Editor prfEditor = prefsStorage.edit();
		prfEditor.putString(i_strKey, strValue);
		prfEditor.commit();
	}

	@SuppressLint("ApplySharedPref")
	public void putBoolean(String i_strKey, boolean i_booValue) {
		SharedPreferences.Editor prfEditor = prefsStorage.edit();
		prfEditor.putBoolean(i_strKey, i_booValue);
		prfEditor.commit();
	}

	public String getString(String i_strKey) {
		// A missing key reads as an empty string, not null; use getStringDefault to tell absence
		// apart.
		return getStringDefault(i_strKey, "");
	}

	public String getStringDefault(String i_strKey, String i_strDefault) {
		return prefsStorage.getString(i_strKey, i_strDefault);
	}
}
