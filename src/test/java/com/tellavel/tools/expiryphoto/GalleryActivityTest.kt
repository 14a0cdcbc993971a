/*
 * Drives GalleryActivity under Robolectric against real files in the app's photo folder, named
 * "created_expiry.jpg" in milliseconds, where an expiry of 0 shows as never. Each test writes
 * one-byte files through open, which launches the activity and polls until the pager has an
 * adapter. The test then acts through views, popup menu listeners and the latest alert dialog, and
 * checks the pager's names, the thumbnail adapter, the expiry label and what is left on disk.
 * confirm must follow the action that showed the dialog, because it presses whichever alert was
 * shown last.
 */
package com.tellavel.tools.expiryphoto

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.tellavel.tools.expiryphoto.adapter.PhotoPagerAdapter
import com.tellavel.tools.expiryphoto.adapter.ThumbAdapter
import com.tellavel.tools.expiryphoto.lib.Encoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the folder is looked up again on each use against the current application.
     */
    private val dir get() = Encoder.getDir(app)
    /**
     * Read once per test instance, so every name below shares one clock reading; JUnit builds a
     * new instance for each test.
     */
    private val now = System.currentTimeMillis()
    /**
     * Created 1000 ms ago with expiry 0, which the label shows as "never".
     */
    private val never = "${now - 1000}_0.jpg"
    /**
     * Created 2000 ms ago and expiring 100000 ms ahead; older differs only by being created 3000
     * ms ago, so newest-first order is never, live, older.
     */
    private val live = "${now - 2000}_${now + 100000}.jpg"
    private val older = "${now - 3000}_${now + 100000}.jpg"

    @Before
    fun setUp() {
        // Clears cached singletons so they bind to this test's application, not an earlier one's.
        resetPreferences()
    }

    private fun open(vararg names: String): GalleryActivity {
        // Files exist before the activity starts, so its first listing sees them; the content is
        // one byte because only the names are checked.
        names.forEach { File(dir, it).writeBytes(byteArrayOf(1)) }
        val activity = Robolectric.buildActivity(GalleryActivity::class.java, Intent(app, GalleryActivity::class.java)).setup().get()
        // The adapter is set only after background loading posts back, so one idle is not enough.
        waitFor { (activity.findViewById<ViewPager>(R.id.viewPager).adapter != null) }
        return activity
    }

    /**
     * The file names the pager shows, in page order.
     */
    private fun pages(activity: GalleryActivity) = (activity.findViewById<ViewPager>(R.id.viewPager).adapter as PhotoPagerAdapter).data

    private fun thumbs(activity: GalleryActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as ThumbAdapter

    private fun expiryLabel(activity: GalleryActivity) = activity.findViewById<Button>(R.id.textExpired).text.toString()

    private fun confirm() {
        // Presses the positive button of the most recently shown alert; the idle that follows runs
        // whatever the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun assertEmptyDialog(activity: GalleryActivity) {
        // An empty gallery hides the bottom bar, shows the gallery_empty message, and finishes
        // once that message is confirmed.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutBottom).visibility)
        assertEquals(app.getString(R.string.gallery_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirm()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun listsLivePhotosNewestFirstWithLabels() {
        // Expired 10 ms ago and written but not passed to open: it must not be listed, so three
        // pages are expected, not four.
        File(dir, "${now - 500}_${now - 10}.jpg").writeBytes(byteArrayOf(1))
        val activity = open(older, never, live)
        // The names are passed in shuffled order, and the pager must sort them newest created
        // first.
        assertEquals(listOf(never, live, older), pages(activity))
        assertEquals(3, thumbs(activity).itemCount)
        // Page 0 is current, and its expiry is 0.
        assertEquals("never", expiryLabel(activity))
        assertFalse(activity.findViewById<TextView>(R.id.textCreated).text.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutBottom).visibility)
    }

    @Test
    fun emptyGalleryAsksToClose() {
        assertEmptyDialog(open())
    }

    @Test
    fun swipeMovesHighlightAndThumbnailShowsPage() {
        val activity = open(never, live, older)
        // Setting the page must move the thumbnail highlight at once and relabel the expiry for
        // the live photo.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        assertEquals(1, thumbs(activity).selectedIndex)
        assertTrue(expiryLabel(activity) != "never")
        // Lets the strip lay out, so a view holder exists for position 2.
        idle()
        val strip = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping the third thumbnail must also move the pager there.
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(2, thumbs(activity).selectedIndex)
    }

    @Test
    fun deleteRemovesCurrentFileAndLastOneAsksToClose() {
        // A fourth file, so three remain after the first delete.
        val oldest = "${now - 4000}_0.jpg"
        val activity = open(never, live, older, oldest)
        activity.findViewById<View>(R.id.buttonDelete).performClick()
        // Deletion happens only after confirmation, and it removes the file on the current page,
        // the newest.
        confirm()
        assertFalse(File(dir, never).exists())
        assertEquals(listOf(live, older, oldest), pages(activity))
        // The pager must land on what was the second page, the live file.
        assertTrue(expiryLabel(activity) != "never")
        assertEquals(3, thumbs(activity).itemCount)
        // Moves to the middle page, so the three deletes that follow start from a page other than
        // the first.
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        repeat(3) {
            activity.findViewById<View>(R.id.buttonDelete).performClick()
            confirm()
        }
        // All four files are gone, and the emptied gallery must ask to close.
        assertEquals(0, dir.list()!!.size)
        assertEmptyDialog(activity)
    }

    private fun menu(activity: GalleryActivity, id: Int) {
        activity.findViewById<View>(R.id.buttonMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly for the item with this id, rather than
        // clicking a rendered row.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    @Test
    fun deleteAllEmptiesFolderAndAsksToClose() {
        val activity = open(never, live, older)
        menu(activity, R.id.menu_delete_all)
        confirm()
        // Counted by identity in the list of shown dialogs: the same mProcessing dialog is
        // expected to appear there twice.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it === activity.mProcessing })
        // Deletion runs in the background, so this waits for both the empty alert and an empty
        // page list.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().isShowing && pages(activity).isEmpty() }
        assertEquals(0, dir.list()!!.size)
        // The progress dialog must already be dismissed.
        assertFalse(activity.mProcessing.isShowing)
        assertEmptyDialog(activity)
    }

    @Test
    fun adLoadsAndHidesFromMenu() {
        val activity = open(live)
        val ad = activity.findViewById<AdView>(R.id.adView)
        // "Ad" is the text that loadAd sets, so this shows that the activity requested an ad.
        assertEquals("Ad", ad.text.toString())
        assertEquals(View.VISIBLE, ad.visibility)
        menu(activity, R.id.menu_hide_ads)
        assertEquals(View.GONE, ad.visibility)
    }

    @Test
    fun shareSendsPhotoThroughFileProvider() {
        val activity = open(live)
        activity.findViewById<View>(R.id.buttonShare).performClick()
        // Share wraps an ACTION_SEND intent in a chooser, and the inner intent carries a content
        // URI from the app's FileProvider.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.tellavel.tools.expiryphoto.fileprovider", uri.authority)
        // The URI ends in the file name itself.
        assertEquals(live, uri.lastPathSegment)
    }

    private fun chooseExpiry(activity: GalleryActivity, index: Int) {
        activity.findViewById<View>(R.id.textExpired).performClick()
        // Tapping the label opens a support AlertDialog whose list rows are the expiry choices.
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun changingExpiryRenamesFileOrToastsFailure() {
        val activity = open(live)
        // Row 3 is expected to mean no expiry: the name keeps its creation part and its expiry
        // part becomes 0.
        chooseExpiry(activity, 3)
        val renamed = "${now - 2000}_0.jpg"
        assertTrue(File(dir, renamed).exists())
        assertFalse(File(dir, live).exists())
        assertEquals(listOf(renamed), pages(activity))
        assertEquals(renamed, thumbs(activity).getFileName(0))
        assertEquals("never", expiryLabel(activity))
        assertEquals(app.getString(R.string.update_expiry_success), ShadowToast.getTextOfLatestToast())

        // With the file gone the rename cannot succeed: the page keeps its old name and the
        // failure toast shows.
        File(dir, renamed).delete()
        chooseExpiry(activity, 0)
        assertEquals(listOf(renamed), pages(activity))
        assertEquals(app.getString(R.string.update_expiry_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesGallery() {
        val activity = open(live)
        activity.findViewById<View>(R.id.buttonBack1).performClick()
        assertTrue(activity.isFinishing)
    }
}
