/*
 * Typed properties over the "Application" preference store, each reading and writing one fixed
 * key. Absent values fall back to defaults, except workingMode, which picks a mode from the
 * application's startup state and saves it on first read. The server URL passes through the
 * application's codec, and the active store spans three keys.
 */
package com.solbeVex.psl.client

import app.android.PreferenceStore
import app.core.text.StringUtil
import shared.data.model.identity.ItemIdentity
import shared.data.model.identity.PredefinedStores

class Preferences {

    private val preferences = PreferenceStore("Application")
    private val application = ClsAppPsl.getInstance()

    companion object

    fun setItemSelectionVisibility(pObjStoreId: ItemIdentity, pStrVisibility: String) {
        // Keys are per store: the prefix plus the store's strCreateKey(), so each store keeps its
        // own setting.
        val strKey = "strItemSelectionVisibility_" + pObjStoreId.strCreateKey()
        preferences.putString(strKey, pStrVisibility)
    }

    fun getItemSelectionVisibility(pObjStoreId: ItemIdentity): String {
        val strKey = "strItemSelectionVisibility_" + pObjStoreId.strCreateKey()
        // Falls back to "SHOW_ALL" when nothing was saved for this store.
        return preferences.getStringDefault(strKey, "SHOW_ALL")
    }

    var isWelcomeShowed: Boolean
        get() = preferences.getBoolean("blnWelcomeShowed", false)
        set(value) = preferences.putBoolean("blnWelcomeShowed", value)

    var isShowGridMenu: Boolean
        get() = preferences.getBoolean("blnShowGridMenu", false)
        set(value) = preferences.putBoolean("blnShowGridMenu", value)

    var workingMode: String
        get() = preferences.getString("strWorkingMode")
            .ifEmpty {
                // An empty stored value means no mode was chosen: EASY once startup is done,
                // otherwise ADVANCED, with the application told that the default was applied.
                if (application.isStartupDone) {
                    "EASY"
                } else {
                    application.setAdvancedModeDefaulted(true)
                    "ADVANCED"
                }.also {
                    // Writes the chosen default back through the setter, so later reads return it
                    // without repeating this choice.
                    workingMode = it
                }
            }
        set(value) = preferences.putString("strWorkingMode", value)

    var accountId: String
        get() = preferences.getString("strAccountId")
        set(value) = preferences.putString("strAccountId", value)

    var accountPassword: String
        get() = preferences.getString("strAccountPassword")
        set(value) = preferences.putString("strAccountPassword", value)

    var applicationServerUrl: String
        get() {
            val codec = application.codec
            return preferences.getString("strApplicationServerBaseUrl")
                .let {
                    // Without a saved URL, the application's signature is decrypted as the
                    // default; a saved one is decrypted from its stored form.
                    if (it == "") {
                        codec.decryptToString(application.signature)
                    } else {
                        codec.decryptFromString(it)
                    }
                }
        }
        set(value) {
            val codec = application.codec
            val encoded = codec.encryptToString(value)
            preferences.putString("strApplicationServerBaseUrl", encoded)
        }

    var backupFileLocation: String
        get() = preferences.getString("strBackupFileLocation")
        set(value) = preferences.putString("strBackupFileLocation", value)

    var deviceName: String
        get() = preferences.getString("strDeviceName")
        set(value) = preferences.putString("strDeviceName", value)

    var groupId: String
        get() = preferences.getString("strGroupId")
        set(value) = preferences.putString("strGroupId", value)

    // Note the 'strDeviceName' value is saved on preferences.

    var activeStore: ItemIdentity
        get() {
            val stringId: String = preferences.getString("strIdUser_ActiveStore")
            // No stored user id means no active store was saved, so the private predefined store
            // is returned.
            if (StringUtil.isEmpty(stringId)) {
                return PredefinedStores.objPrivatePredefinedStore
            } else {
                val itemStore = ItemIdentity()
                itemStore.strUserId = stringId
                itemStore.strDeviceId = preferences.getString("strIdDevice_ActiveStore")
                // Device id and numeric id are read only when a user id exists; the setter writes
                // all three keys together.
                itemStore.intId = preferences.getInt("intActiveStore")
                return itemStore
            }
        }
        set(value) {
            preferences.putString("strIdUser_ActiveStore", value.strUserId)
            preferences.putString("strIdDevice_ActiveStore", value.strDeviceId)
            preferences.putInt("intActiveStore", value.intId)
        }

    var syncFrequency: Int
        get() = preferences.getIntDefault("intSyncFrequency", 1)
        set(value) = preferences.putInt("intSyncFrequency", value)
}
