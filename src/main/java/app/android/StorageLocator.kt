/*
 * Lists readable external storage directories as path strings. On API 19 and above it walks the
 * current activity's external files directories, keeping readable directories by canonical path.
 * Each kept path appears once, and the path equal to the primary directory's absolute path is
 * skipped. On older versions it just splits the SECONDARY_STORAGE environment variable.
 */
package app.android

import android.annotation.TargetApi
import android.os.Build
import android.text.TextUtils
import org.torsaNix.ItfApplicationBase
import java.io.File
import java.io.IOException
import java.util.Collections

/*
 * Collects readable external storage directories, leaving out the
 * app's own primary external files directory.
 */
object StorageLocator {

    val storageDirs: ArrayList<String>
        get() {
            // getExternalFilesDirs needs API 19, so older devices fall back to the environment
            // variable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return collectExternalDirs()
            }
            return getSecondaryStorageDirs()
        }

    @TargetApi(19)
    private fun collectExternalDirs(): ArrayList<String> {
        // Without a current activity there is no context to query, so the result is an empty list.
        val currentActivity = ItfApplicationBase.getInstance().getCurrentActivity()
            ?: return arrayListOf()
        val result = ArrayList<String>()

        // If the primary external files directory is unavailable, no directories are collected.
        val eracDir = currentActivity.getExternalFilesDir(null)
            ?: return result

        val publicAppFolder = eracDir.absolutePath
        for (dir in currentActivity.getExternalFilesDirs(null)) {
            val canonicalOrAbsolutePath = validateDir(dir, publicAppFolder)
            // This skips rejected entries and duplicates, so two entries that resolve to the same
            // canonical path are listed once.
            if (canonicalOrAbsolutePath == null || result.contains(canonicalOrAbsolutePath)) {
                continue
            }
            result.add(canonicalOrAbsolutePath)
        }
        return result
    }

    private fun getSecondaryStorageDirs(): ArrayList<String> {
        val result = ArrayList<String>()
        // The variable holds several paths joined by File.pathSeparator. For example,
        // "/mnt/a:/mnt/b" gives ["/mnt/a", "/mnt/b"].
        val secondaryStorages: String? = System.getenv("SECONDARY_STORAGE")
        if (TextUtils.isEmpty(secondaryStorages)) {
            return result
        }
        val split: Array<String> = secondaryStorages!!.split(File.pathSeparator.toRegex()).toTypedArray<String>()
        // These entries are added as they stand, with no readability or directory check.
        Collections.addAll<String>(result, *split)

        return result
    }

    /**
     * Resolving the canonical path can throw IOException, and then the absolute path is used
     * instead.
     */
    private fun getCanonicalOrAbsolutePath(file: File): String {
        try {
            return file.getCanonicalPath()
        } catch (ioe: IOException) {
            return file.getAbsolutePath()
        }

    }

    /**
     * Returns null for a null entry, for the path matching publicAppFolder, for an unreadable
     * file, or for a non-directory. Otherwise it returns the resolved path.
     */
    private fun validateDir(file: File?, publicAppFolder: String): String? {
        if (file == null) {
            return null
        }
        val canonicalOrAbsolutePath = getCanonicalOrAbsolutePath(file)
        if (canonicalOrAbsolutePath == publicAppFolder) {
            return null
        } else if (!file.canRead()) {
            return null
        } else if (!file.isDirectory()) {
            return null
        }
        return canonicalOrAbsolutePath
    }
}
