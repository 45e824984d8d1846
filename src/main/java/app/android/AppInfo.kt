/*
 * Gathers application version and device details. Every method asks the package manager for this
 * app's own package info. When that lookup fails, a placeholder stands in, so callers always get a
 * string and never an exception. getVersionString and versionName take their context from
 * AppHolder, while buildDeviceInfo uses the Context it is given.
 */
package app.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Helper methods for retrieving application infos / details.
 */
object AppInfo {

    /**
     * Returns the version name followed by the version code in parentheses, built from this app's
     * PackageInfo.
     */
    fun getVersionString(): String {
        val c = AppHolder.getApplication()
        val pm = c.packageManager
        val packageName = c.packageName
        var pi: PackageInfo
        try {
            pi = pm.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // The lookup failed, so an empty PackageInfo carries placeholder values and the output
            // format stays the same.
            pi = PackageInfo()
            pi.versionName = "[UNKNOWN]"
            pi.versionCode = 999
        }

        // For example, version name "1.2" and code 5 give "1.2 (5)", and a failed lookup gives
        // "[UNKNOWN] (999)".
        return pi.versionName + " (" + pi.versionCode + ")"
    }

    /**
     * Builds a multi-line, human-readable report with one "Label: value" pair per line, using the
     * same lookup and fallback as getVersionString.
     */
    fun buildDeviceInfo(pObjContext: Context): String {
        val pm = pObjContext.packageManager
        val packageName = pObjContext.packageName
        var pi: PackageInfo
        try {
            pi = pm.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            pi = PackageInfo()
            pi.versionName = "[UNKNOWN]"
            pi.versionCode = 999
        }

        var strResult = ""
        // The timestamp is the current time formatted with the device's default locale and time
        // zone, for example "2000.01.31_13.05.09_UTC".
        strResult += "Date: " + SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz").format(Date())
        strResult += "\nApplication Version: " + pi.versionName
        strResult += "\nApplication Build: " + pi.versionCode
        strResult += "\nFingerprint: " + Build.FINGERPRINT
        strResult += "\nDevice: " + Build.DEVICE
        strResult += "\nProduct: " + Build.PRODUCT
        strResult += "\nManufacturer: " + Build.MANUFACTURER
        strResult += "\nBrand: " + Build.BRAND
        strResult += "\nModel: " + Build.MODEL
        // Build.VERSION.SDK is the API level as a string.
        strResult += "\nSDK Version: " + Build.VERSION.SDK
        strResult += "\nBuild ID: " + Build.DISPLAY
        strResult += "\nHardware: " + Build.HARDWARE
        val res = pObjContext.getResources()
        val config = res.getConfiguration()
        strResult += "\nLocale: " + config.locale.displayName
        // This appends the DisplayMetrics object's own toString() output.
        strResult += "\nDisplay Metrics: " + res.getDisplayMetrics()
        return strResult
    }

    /**
     * Unlike getVersionString, this returns an empty string both when the lookup fails and when
     * the version name is null.
     */
    val versionName: String
        get() {
            val c = AppHolder.getApplication()
            val pm = c.packageManager
            val packageName = c.packageName
            var versionName: String
            try {
                versionName = pm.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = ""
            }

            return versionName
        }
}
