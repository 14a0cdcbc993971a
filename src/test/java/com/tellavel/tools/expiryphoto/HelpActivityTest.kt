/*
 * Walks HelpActivity's three pages by finding views from their text, checking each title, body and
 * the background colour behind the title, then checks that Finish on the last page and Skip on a
 * fresh instance both finish the activity.
 */
package com.tellavel.tools.expiryphoto

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    private fun view(activity: HelpActivity, text: String): View {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText skips children that are not VISIBLE, so single() also proves the
        // button being found is the only visible match.
        return found.single()
    }

    private fun assertPage(activity: HelpActivity, title: Int, text: Int, color: Int) {
        val titleView = view(activity, activity.getString(title)) as TextView
        view(activity, activity.getString(text))
        // The page colour is painted on the title's parent, not on the title.
        assertEquals(activity.getColor(color), ((titleView.parent as View).background as ColorDrawable).color)
    }

    @Test
    fun showsThreePagesAndFinishOrSkipCloses() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertPage(activity, R.string.help_title_intro, R.string.help_intro, R.color.help1)
        view(activity, "Next").performClick()
        assertPage(activity, R.string.help_title_expire, R.string.help_expire, R.color.help2)
        view(activity, "Next").performClick()
        assertPage(activity, R.string.help_title_gallery, R.string.help_gallery, R.color.help3)
        view(activity, "Finish").performClick()
        assertTrue(activity.isFinishing)

        val skipped = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        // Skip is pressed on the first page and must finish straight away.
        view(skipped, "Skip").performClick()
        assertTrue(skipped.isFinishing)
    }
}
