/*
 * Keeps small app settings (init status, flash mode, expiry mode, last photo file name) in one
 * private SharedPreferences file and works out which photo counts as the last one. getLastFile
 * checks the stored name against the photo directory and Encoder's expiry rule. If that name can't
 * be used, it falls back to the newest unexpired file found there. getInstance hands out one
 * shared instance, built from the first context it receives.
 */
package com.tellavel.tools.expiryphoto.lib

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.util.Collections

class AppPreferenceHelper(val mContext: Context) {

    private val mPrefs: SharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun storeInitStatus(status: Int) {
        val editor = mPrefs.edit()
        editor.putInt(PREF_INIT, status)
        // apply writes to disk in the background, but getters see the new value at once.
        editor.apply()
    }

    fun getInitStatus(): Int {
        // Returns 0 when no status has ever been stored.
        return mPrefs.getInt(PREF_INIT, 0)
    }

    fun storeFlashMode(selected: Int) {
        val editor = mPrefs.edit()
        editor.putInt(PREF_FLASHMODE, selected)
        editor.apply()
    }

    fun storeExpiryMode(selected: Int) {
        val editor = mPrefs.edit()
        editor.putInt(PREF_EXPIRYMODE, selected)
        editor.apply()
    }

    fun getLastFlashMode(): Int {
        return mPrefs.getInt(PREF_FLASHMODE, 0)
    }

    fun getLastExpiryMode(): Int {
        return mPrefs.getInt(PREF_EXPIRYMODE, 0)
    }

    fun storeLastFile(fileName: String) {
        val editor = mPrefs.edit()
        editor.putString(PREF_LASTFILE, fileName)
        editor.apply()
    }

    fun getLastFile(): String {
        // The non-null default means getString never returns null here, so the !! cannot throw.
        var lastFilePath = mPrefs.getString(PREF_LASTFILE, "")!!
        // A new path is needed when nothing is stored or the stored file has been deleted from the
        // photo directory.
        var fetchNewPath = lastFilePath.isBlank() || !File(Encoder.getDir(mContext), lastFilePath).exists()

        if (!fetchNewPath && Encoder.isExpired(lastFilePath)) {
            lastFilePath = ""
            fetchNewPath = true
        }

        if (fetchNewPath) {
            lastFilePath = ""
            // newest file names first, pick the first one that has not expired
            val list = mContext.getExternalFilesDir(Encoder.DIR)!!.list()!!
            // Reverse string order. Because names begin with the creation millis, names whose
            // timestamps have the same digit count come out newest first.
            list.sortWith(Collections.reverseOrder())

            for (i in list.indices) {
                if (!Encoder.isExpired(list[i])) {
                    lastFilePath = list[i]
                    break
                }
            }

        }
        // Returns an empty string when the directory holds no unexpired file.
        return lastFilePath
    }

    companion object {
        private const val PREFS_NAME = "prefs"
        private const val PREF_INIT = "init"
        private const val PREF_FLASHMODE = "flash"
        private const val PREF_EXPIRYMODE = "exp"
        private const val PREF_LASTFILE = "last"

        private var mPreference: AppPreferenceHelper? = null
        /**
         * Later calls ignore their context and reuse the instance built from the first one.
         */
        fun getInstance(context: Context): AppPreferenceHelper {
            if (mPreference == null) {
                mPreference = AppPreferenceHelper(context)
            }
            return mPreference!!
        }
    }
}
