/*
 * Shows the photo files in the directory from Encoder.getDir as a swipeable pager, with a
 * horizontal thumbnail strip kept in step with it and labels for each photo's created and expiry
 * times. onCreate wires the views and buttons, then starts LoadFileTask, which lists the directory
 * off the main thread, sorts the names in descending order, drops those Encoder reports expired
 * and passes the rest to initList. Both adapters are built from that same list, and AppViewModel
 * holds the loaded names and the selected position. Deleting all files runs DeleteAllTask, which
 * starts a fresh LoadFileTask when it counts any deletions.
 */
package com.tellavel.tools.expiryphoto

import android.app.ProgressDialog
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.tellavel.tools.expiryphoto.adapter.PhotoPagerAdapter
import com.tellavel.tools.expiryphoto.adapter.ThumbAdapter
import com.tellavel.tools.expiryphoto.core.ExpiryMode
import com.tellavel.tools.expiryphoto.lib.Encoder
import com.tellavel.tools.expiryphoto.lib.LinearLayoutManagerWrapper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.ocpsoft.prettytime.PrettyTime

/**
 * Implements the thumbnail listener so that a tap in the strip moves the pager.
 */
class GalleryActivity : AppCompatActivity(), ThumbAdapter.OnThumbnailListener {

    /**
     * Both adapters are assigned only in initList, so they exist only after the first LoadFileTask
     * has finished.
     */
    private lateinit var mPagerAdapter: PhotoPagerAdapter
    private lateinit var mLayoutBottom: LinearLayout
    private lateinit var mViewModel: AppViewModel
    private lateinit var mLayoutManager: LinearLayoutManagerWrapper
    private lateinit var mThumbAdapter: ThumbAdapter
    private lateinit var mViewPager: ViewPager
    /**
     * Internal so the inner tasks can dismiss it.
     */
    internal lateinit var mProcessing: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        mViewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        mViewPager = findViewById<ViewPager>(R.id.viewPager)
        mLayoutBottom = findViewById<LinearLayout>(R.id.layoutBottom)
        mLayoutManager = LinearLayoutManagerWrapper(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        // Anko shows this dialog as soon as it is built; the first LoadFileTask.onPostExecute
        // dismisses it.
        mProcessing = indeterminateProgressDialog(R.string.processing)

        (findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // The pager drives the selection: the strip, the stored position and the labels all follow
        // the selected page.
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Moves the highlight and redraws both the old and new rows. The strip scrolls only
            // when the page is not fully visible: with rows 3 to 6 fully shown, page 8 scrolls the
            // strip, while page 5 leaves it where it is.
            override fun onPageSelected(pos: Int) {
                val lastSelect = mThumbAdapter.selectedIndex
                mThumbAdapter.selectedIndex = pos
                mThumbAdapter.notifyItemChanged(pos)
                mThumbAdapter.notifyItemChanged(lastSelect)
                val firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition()
                val lastPos = mLayoutManager.findLastCompletelyVisibleItemPosition()
                if (pos < firstPos || pos > lastPos) {
                    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(pos)
                }
                // showExpiryDialog reads this position to pick the file it renames.
                mViewModel.currentPos = pos
                updateInfo(mPagerAdapter.data[pos])
            }
        })


        // The current photo is deleted only after the user confirms.
        findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener {
            alert(R.string.confirm_delete) {
                positiveButton(android.R.string.yes) {
                    confirmDelete()
                }
                negativeButton(android.R.string.cancel) {}
            }.show()
        }

        findViewById<ImageButton>(R.id.buttonMore).setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            popupMenu.menuInflater.inflate(R.menu.popup, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_hide_ads -> {
                        findViewById<AdView>(R.id.adView).visibility = View.GONE
                    }
                    R.id.menu_delete_all -> {
                        alert(R.string.confirm_delete_all) {
                            positiveButton(android.R.string.yes) {
                                // The dialog stays up until DeleteAllTask, or the LoadFileTask it
                                // starts, dismisses it.
                                mProcessing.show()
                                DeleteAllTask(this@GalleryActivity).execute()
                            }
                            negativeButton(android.R.string.no) {}
                        }.show()
                    }
                }
                return@setOnMenuItemClickListener false
            }
            popupMenu.show()
        }

        findViewById<ImageButton>(R.id.buttonBack1).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageButton>(R.id.buttonShare).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            // The file is resolved from the directory and the name at the pager's current page.
            val file = File(Encoder.getDir(this@GalleryActivity), mPagerAdapter.data[mViewPager.currentItem])
            // If the file no longer exists, the tap does nothing.
            if (file.exists()) {
                shareIntent.type = "image/*"
                // The authority string must match the one declared for the FileProvider, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(applicationContext, packageName + ".fileprovider", file)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(Intent.createChooser(shareIntent, "Sharing Photo"))
            }
        }

        // The expiry label is a button, so tapping it changes the expiry.
        findViewById<Button>(R.id.textExpired).setOnClickListener {
            showExpiryDialog()
        }

        LoadFileTask(this).execute()
    }

    /**
     * The chosen item index goes to ExpiryMode, and Encoder builds the new file name from its
     * time. The file is renamed on disk before the in-memory lists change.
     */
    private fun showExpiryDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Option")
        builder.setItems(R.array.expiry_date_items) { _, which ->
            val fileName = mPagerAdapter.data[mViewModel.currentPos]
            val newFileName = Encoder.renameFileName(fileName, ExpiryMode(which).getTime())
            val oldFile = File(Encoder.getDir(this), fileName)
            val newFile = File(Encoder.getDir(this), newFileName)
            // If renameTo returns false, the file, the lists and the labels stay as they were, and
            // only the failure toast appears.
            if (oldFile.renameTo(newFile)) {
                // The new name must go into both the view model's list and the adapter's list, and
                // the labels are refreshed from it.
                mViewModel.fileNames?.set(mViewModel.currentPos, newFileName)
                mPagerAdapter.data[mViewModel.currentPos] = newFileName
                updateInfo(newFileName)
                Toast.makeText(this, R.string.update_expiry_success, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.update_expiry_fail, Toast.LENGTH_SHORT).show()
            }
        }
        builder.create().show()
    }

    /**
     * Deletes the current photo, then repairs the selection. Detaching and reattaching the adapter
     * makes the pager rebuild its pages after the item is removed.
     */
    fun confirmDelete() {
        val pos = mViewPager.currentItem
        val file = File(Encoder.getDir(this), mPagerAdapter.data[pos])
        file.delete()
        mViewPager.adapter = null
        mPagerAdapter.removeCurrentItem(pos)
        mViewPager.adapter = mPagerAdapter
        mThumbAdapter.notifyItemRemoved(pos)
        // With five photos, deleting page 1 leaves four; the next photo moves into index 1, which
        // is redrawn as selected. Deleting page 4 leaves the old index past the end, so the
        // selection moves to index 3. Deleting the only photo hides the bottom bar and offers to
        // close.
        if (pos < mThumbAdapter.itemCount) {
            mThumbAdapter.notifyItemChanged(pos)
        } else {
            if (mThumbAdapter.itemCount > 0) {
                mThumbAdapter.selectedIndex = mThumbAdapter.itemCount - 1
                mThumbAdapter.notifyItemChanged(mThumbAdapter.selectedIndex)
            } else {
                mLayoutBottom.visibility = View.GONE
                alert(R.string.gallery_empty) {
                    positiveButton(android.R.string.yes) { finish() }
                }.show()
            }
        }
        // This guard keeps setCurrentItem from getting an index past the end when the gallery is
        // now empty. Re-attaching put the pager on page 0, so selecting page 0 fires no page
        // change: the position and labels are set here too.
        if (mViewPager.adapter!!.count > mThumbAdapter.selectedIndex) {
            mViewPager.setCurrentItem(mThumbAdapter.selectedIndex, true)
            mViewModel.currentPos = mThumbAdapter.selectedIndex
            updateInfo(mPagerAdapter.data[mThumbAdapter.selectedIndex])
        }
    }

    /**
     * Created and expiry times come from Encoder reading the file name. A negative value blanks
     * the label, an expiry of zero shows the never-expired text, and any other value is shown as a
     * relative PrettyTime phrase.
     */
    private fun updateInfo(fileName: String) {
        val formatter = PrettyTime()
        var time = Encoder.getCreated(fileName)
        if (time < 0) {
            findViewById<TextView>(R.id.textCreated).text = ""
        } else {
            findViewById<TextView>(R.id.textCreated).text = formatter.format(Date(time))
        }
        time = Encoder.getExpired(fileName)
        if (time < 0) {
            findViewById<Button>(R.id.textExpired).text = ""
        } else if (time == 0L) {
            findViewById<Button>(R.id.textExpired).setText(R.string.never_expired)
        } else {
            findViewById<Button>(R.id.textExpired).text = formatter.format(Date(time))
        }

    }

    /**
     * A tap on the page already shown fires no page change, so the highlight stays as it is.
     */
    override fun onThumbnailItemClicked(position: Int) {
        mViewPager.setCurrentItem(position, true)
    }

    /**
     * A null list is ignored. An empty list hides the bottom bar and shows an alert whose button
     * finishes the activity.
     */
    fun initList(data: ArrayList<String>?) {
        if (data != null) {
            // Both adapters are given the same list instance.
            mPagerAdapter = PhotoPagerAdapter(this, mViewPager, data)
            mViewPager.adapter = mPagerAdapter
            mThumbAdapter = ThumbAdapter(this, data)
            mThumbAdapter.listener = this
            findViewById<RecyclerView>(R.id.recyclerView).adapter = mThumbAdapter

            if (!data.isEmpty()) {
                // Selecting page 0 on a new adapter fires no page change, so the labels for the
                // first photo are set here.
                updateInfo(data[0])
            } else {
                mLayoutBottom.visibility = View.GONE
                alert(R.string.gallery_empty) {
                    positiveButton(android.R.string.yes) { finish() }
                }.show()
            }
        }


    }

    /**
     * Builds the list of unexpired photo names off the main thread and hands it to initList on the
     * main thread.
     */
    inner class LoadFileTask(val context: Context) : AsyncTask<Void, Void, ArrayList<String>>() {
        override fun doInBackground(vararg params: Void?): ArrayList<String> {
            val fileNames = Encoder.getDir(context).list()
            val list = ArrayList<String>()
            // Sorting in reverse order puts names that compare greater first, so the pager opens
            // on the last name in lexical order.
            Arrays.sort(fileNames, Collections.reverseOrder<String>())
            for (file in fileNames.asList()) {
                if (!Encoder.isExpired(file)) {
                    list.add(file)
                }
            }
            return list
        }

        /**
         * The list is stored in the view model before the adapters are built from it. The dialog
         * is dismissed whether or not a result arrived.
         */
        override fun onPostExecute(result: ArrayList<String>?) {
            if (result != null) {
                mViewModel.fileNames = result
                initList(result)
            }

            mProcessing.dismiss()
        }
    }

    /**
     * Removes every file in the photo directory, expired or not, off the main thread.
     */
    inner class DeleteAllTask(val context: Context) : AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void?): Int {
            val fileNames = Encoder.getDir(context).list()
            var deleted = 0
            for (file in fileNames.asList()) {
                try {
                    File(Encoder.getDir(context), file).delete()
                    // The count rises for each delete call that does not throw, whatever the call
                    // returns.
                    deleted++
                } catch (e: Exception) {
                }
            }
            return deleted
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // The list is reloaded only when at least one name was counted as deleted; else the
            // progress dialog is dismissed here.
            if (result!! > 0) {
                // The reload rebuilds both adapters and, if the directory is now empty, shows the
                // empty-gallery alert.
                LoadFileTask(context).execute()
            } else {
                mProcessing.dismiss()
            }
        }
    }

    /**
     * Obtained through ViewModelProviders, so it outlives configuration changes of the activity.
     */
    class AppViewModel : ViewModel() {
        var fileNames: ArrayList<String>? = null
        var currentPos: Int = 0
    }
}
