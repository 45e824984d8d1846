/*
 * Wraps a preference store opened under one fixed name, pairing typed setters with getters that
 * read the same string keys. A value round-trips only when its setter and getter agree on both key
 * and type, and several getters supply a default for unset keys.
 */
package org.torsaNix

import android.os.Build
import app.android.PreferenceStore

class AppPreferences {
  /**
   * Every read and write goes through this one store instance, created when the object is built.
   */
  private val mObjPreferences = PreferenceStore("ITF")

  /**
   * Both boolean flags read back as false until they have been set.
   */
  val isLockScreenDisabled: Boolean
    get() {
      return mObjPreferences.getBoolean("blnDisableLockScreen", false)
    }
  val isTimeoutDisabled: Boolean
    get() {
      return mObjPreferences.getBoolean("blnDisableTimeout", false)
    }
  val favoriteOrientation: Int
    get() {
      // -1 comes back when no orientation has been saved.
      return mObjPreferences.getIntDefault("intFavoriteOrientation", -1)
    }
  val showKeyboardShortcuts: Int
    get() {
      // Unlike the other getters this passes no default, so the stored value comes back as the
      // store's getInt() gives it.
      return mObjPreferences.getInt("intShowKeyboardShortcuts")
    }

  fun setCurrentLanguage(pSetValue: String?) {
    mObjPreferences.putString("strCurrentLanguage", pSetValue)
  }

  fun setCustomLocation(pSetValue: String?) {
    mObjPreferences.putString("strCustomLocation", pSetValue)
  }

  fun setDeviceId(pSetValue: String?) {
    mObjPreferences.putString("strDeviceId", pSetValue)
  }

  fun setLockScreenDisabled(pSetValue: Boolean) {
    mObjPreferences.putBoolean("blnDisableLockScreen", pSetValue)
  }

  fun setTimeoutDisabled(pSetValue: Boolean) {
    mObjPreferences.putBoolean("blnDisableTimeout", pSetValue)
  }

  fun setFavoriteOrientation(pSetValue: Int) {
    mObjPreferences.putInt("intFavoriteOrientation", pSetValue)
  }

  fun setImageStorageLocation(pSetValue: String?) {
    mObjPreferences.putString("strImageStorageLocation", pSetValue)
  }

  fun setShowKeyboardShortcuts(pSetValue: Int) {
    mObjPreferences.putInt("intShowKeyboardShortcuts", pSetValue)
  }

  fun setTheme(pSetValue: String?) {
    mObjPreferences.putString("strTheme", pSetValue)
  }

  // read preferences
  val currentLanguage: String get() = mObjPreferences.getString("strCurrentLanguage")
  val customLocation: String get() = mObjPreferences.getString("strCustomLocation")
  val deviceId: String get() = mObjPreferences.getString("strDeviceId")
  val imageStorageLocation: String get() = mObjPreferences.getString("strImageStorageLocation")
  val theme: String get() {
      var strTheme = mObjPreferences.getStringDefault("strTheme", "")
      // An unset or empty theme falls back by platform level: below Android 10 (Q) it yields
      // "LIGHT", on Q and later "SYSTEM_DEFAULT". A stored non-empty value is returned unchanged.
      if (strTheme == "") {
        strTheme =
          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) "LIGHT" else "SYSTEM_DEFAULT"
      }
      return strTheme
    }

  companion object
}
