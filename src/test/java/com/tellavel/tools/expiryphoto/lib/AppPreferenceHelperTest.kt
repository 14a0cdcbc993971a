/*
 * Checks that getLastFile returns the stored name only while that file exists and is live.
 * Otherwise it falls back to the newest live file in the folder, or to an empty string when none
 * is left.
 */
package com.tellavel.tools.expiryphoto.lib

import com.tellavel.tools.expiryphoto.resetPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppPreferenceHelperTest {

    @Test
    fun lastFileFallsBackToNewestLiveFile() {
        resetPreferences()
        val app = RuntimeEnvironment.getApplication()
        val pref = AppPreferenceHelper.getInstance(app)
        val now = System.currentTimeMillis()
        fun photo(name: String) = File(Encoder.getDir(app), name).apply { writeBytes(byteArrayOf(1)) }
        val older = photo("${now - 3000}_0.jpg")
        val newest = photo("${now - 1000}_${now + 60000}.jpg")
        photo("${now - 500}_${now - 10}.jpg")

        pref.storeLastFile(older.name)
        assertEquals(older.name, pref.getLastFile())
        // This name has no file, so the result is newest; the file created 500 ms ago is newer but
        // already expired.
        pref.storeLastFile("${now - 2000}_0.jpg")
        assertEquals(newest.name, pref.getLastFile())
        pref.storeLastFile("${now - 500}_${now - 10}.jpg")
        assertEquals(newest.name, pref.getLastFile())
        older.delete()
        newest.delete()
        // With no live file left, even a name that was stored gives an empty string.
        assertEquals("", pref.getLastFile())
        pref.storeLastFile(older.name)
        assertEquals("", pref.getLastFile())
    }
}
