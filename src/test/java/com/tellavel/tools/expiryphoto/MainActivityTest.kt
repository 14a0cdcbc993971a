/*
 * Drives MainActivity, the camera screen, under Robolectric with the camera permission granted by
 * default. The tests read the activity's private fotoapparat field and its AppViewModel to see
 * what the UI did. Photos are files in the app's folder named by creation and expiry time. The
 * helpers at the end of the file, resetPreferences, idle and waitFor, are also used by the gallery
 * and preference tests. Saving and thumbnail loading finish on other threads, so the tests wait
 * for them with waitFor.
 */
package com.tellavel.tools.expiryphoto

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaActionSound
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.tellavel.tools.expiryphoto.lib.AppPreferenceHelper
import com.tellavel.tools.expiryphoto.lib.Encoder
import io.fotoapparat.Fotoapparat
import io.fotoapparat.parameter.Flash
import io.fotoapparat.view.FocusView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir get() = Encoder.getDir(app)

    @Before
    fun setUp() {
        resetPreferences()
        // Granted in advance so the camera starts at once; the permission test denies it itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Starts the app as its launcher does, from the manifest. */
    private fun launch(): ActivityController<MainActivity> {
        // The class comes from the manifest's launch intent, so the test fails if the launcher
        // opens a different activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(main, intent).setup().also { idle() }
    }

    /**
     * Null until the activity has built its camera, which happens only with the permission.
     */
    private fun camera(activity: MainActivity): Fotoapparat? = ReflectionHelpers.getField(activity, "fotoapparat")

    /**
     * Scoped to the activity, so this is the same ViewModel the activity uses.
     */
    private fun viewModel(activity: MainActivity) = android.arch.lifecycle.ViewModelProviders.of(activity).get(MainActivity.AppViewModel::class.java)

    /**
     * The resource id the drawable was inflated from, or -1 when it did not come from a resource,
     * such as a decoded photo.
     */
    private fun drawableId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun firstLaunchOpensHelpOnce() {
        val first = launch().get()
        assertEquals(HelpActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // The first launch stores 1 under "init" in the "prefs" file, and the second launch then
        // starts nothing.
        assertEquals(1, app.getSharedPreferences("prefs", 0).getInt("init", 0))
        assertNull(shadowOf(launch().get()).nextStartedActivity)
    }

    @Test
    fun cameraStartsWithPermissionOrOnceGranted() {
        val controller = launch()
        assertTrue(camera(controller.get())!!.isStarted)
        // Pause and stop must stop the camera, and start must restart it.
        controller.pause().stop()
        assertFalse(camera(controller.get())!!.isStarted)
        controller.start()
        assertTrue(camera(controller.get())!!.isStarted)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = launch().get()
        assertNull(camera(denied))
        // Without the permission no camera is built, and the activity requests CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Answering with a grant must build and start the camera without a relaunch.
        denied.onRequestPermissionsResult(shadowOf(denied).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(camera(denied)!!.isStarted)
    }

    @Test
    fun captureSavesJpegNamedByExpiryAndShowsThumbnail() {
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.buttonCapture).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pnlFlash).visibility)
        // The flash overlay and one shutter sound come at once; the file is saved later.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        val name = viewModel(activity).lastFileName
        // Saving and thumbnail loading are asynchronous; -1 means the thumbnail now shows a loaded
        // image instead of a resource.
        waitFor { drawableId(activity.findViewById(R.id.imagePhoto)) == -1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pnlFlash).visibility)
        val bytes = File(dir, name).readBytes()
        // The first two unsigned bytes, read big-endian, must be 0xFFD8, the JPEG start-of-image
        // marker.
        assertEquals(0xFFD8, (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF))
        // With the default expiry mode, the name's expiry minus its creation is 86400000 ms.
        assertEquals(86400000L, Encoder.getExpired(name) - Encoder.getCreated(name))
        controller.pause().stop()
        // The last name must have been stored by the time the activity stops.
        assertEquals(name, app.getSharedPreferences("prefs", 0).getString("last", ""))
    }

    @Test
    fun zoomFollowsSeekBarAndPinch() {
        val activity = launch().get()
        val seek = activity.findViewById<SeekBar>(R.id.seekZoom)
        // Calls the listener as a user drag would: progress 50 gives zoom 0.5 and the label "50%".
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 50, true)
        assertEquals(0.5f, camera(activity)!!.zoom)
        assertEquals("50%", activity.findViewById<TextView>(R.id.textZoom).text.toString())

        val focus = activity.findViewById<FocusView>(R.id.focusView)
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f))
        // Pointer index 1, shifted into the action, marks the second finger as the one going down,
        // at x 300.
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 300f))
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50f, 350f))
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 25f, 375f))
        // The fingers start 200 px apart, and the moves widen this to 300, then 350. The expected
        // zoom counts only the change since the first move: 0.5 + (350/300 - 1) * 0.8 ≈ 0.633,
        // shown as 63.
        assertEquals(0.5f + (350f / 300f - 1) * 0.8f, camera(activity)!!.zoom, 0.001f)
        assertEquals(63, seek.progress)
        assertEquals("63%", activity.findViewById<TextView>(R.id.textZoom).text.toString())
        // This spread is far past what full zoom needs, so zoom is expected to stop at 1 and
        // progress at 100.
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -325f, 725f))
        assertEquals(1f, camera(activity)!!.zoom)
        assertEquals(100, seek.progress)
    }

    /** Taps the icon through [states] (the icon's drawables in order), then restarts and checks the last came back and is in use. */
    private fun cycleAndRestore(iconId: Int, states: List<Int>, check: (MainActivity, Int) -> Unit) {
        val controller = launch()
        val icon = controller.get().findViewById<ImageView>(iconId)
        // A fresh launch is expected to show the first state.
        assertEquals(states[0], drawableId(icon))
        for (i in 1 until states.size) {
            icon.performClick()
            assertEquals(states[i], drawableId(icon))
            check(controller.get(), i)
        }
        // Stopping must save the choice, because the next launch is expected to restore it.
        controller.pause().stop()
        val activity = launch().get()
        val restored = activity.findViewById<ImageView>(iconId)
        assertEquals(states.last(), drawableId(restored))
        check(activity, states.size - 1)
        // One more tap wraps from the last state back to the first.
        restored.performClick()
        assertEquals(states[0], drawableId(restored))
    }

    @Test
    fun flashCyclesReachesCameraAndIsRestored() {
        cycleAndRestore(R.id.imageFlashMode, listOf(R.drawable.ic_flash_auto, R.drawable.ic_flash_off, R.drawable.ic_flash_on)) { activity, i ->
            assertEquals(listOf(Flash.AUTO, Flash.OFF, Flash.ON)[i], camera(activity)!!.flash)
        }
    }

    @Test
    fun expiryCyclesIsUsedForPhotosAndIsRestored() {
        cycleAndRestore(R.id.imageExpiry, listOf(R.drawable.ic_one, R.drawable.ic_five, R.drawable.ic_thirty, R.drawable.ic_infite)) { activity, i ->
            activity.findViewById<Button>(R.id.buttonCapture).performClick()
            assertEquals(i == 3, viewModel(activity).lastFileName.endsWith("_0.jpg"))
        }
    }

    @Test
    fun startUpShowsLastLivePhotoAndSweepsExpiredAndBadFiles() {
        val now = System.currentTimeMillis()
        // stored is saved as the last file, newer has a later creation time, and expired and bad
        // must be removed at startup.
        val stored = photo("${now - 2000}_${now + 100000}.jpg")
        val newer = photo("${now - 1000}_0.jpg")
        val expired = photo("${now - 5000}_${now - 10}.jpg")
        val bad = photo("holiday.jpg")
        AppPreferenceHelper.getInstance(app).storeLastFile(stored.name)
        val activity = launch().get()
        // The stored name wins over the newer file because it still exists and is live.
        assertEquals(stored.name, viewModel(activity).lastFileName)
        assertEquals(setOf(stored.name, newer.name), dir.list()!!.toSet())
        assertFalse(expired.exists() || bad.exists())

        stored.delete()
        newer.delete()
        // With no files left, the last name is empty and the thumbnail falls back to no_image.
        val empty = launch().get()
        assertEquals("", viewModel(empty).lastFileName)
        assertEquals(R.drawable.no_image, drawableId(empty.findViewById(R.id.imagePhoto)))
    }

    @Test
    fun thumbnailOpensGalleryAndRefreshesOnReturn() {
        val activity = launch().get()
        // Drains the help launch of this first run, so the check below sees only what the
        // thumbnail tap starts.
        shadowOf(activity).nextStartedActivity
        activity.findViewById<View>(R.id.imagePhoto).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        val file = photo("${System.currentTimeMillis()}_0.jpg")
        AppPreferenceHelper.getInstance(app).storeLastFile(file.name)
        val withPhoto = launch().get()
        withPhoto.findViewById<View>(R.id.imagePhoto).performClick()
        val gallery = shadowOf(withPhoto).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, gallery.intent.component!!.className)
        // The gallery receives the photo's absolute path as intent data.
        assertEquals(file.absolutePath, gallery.intent.data!!.path)
        // The file is deleted before the result comes back, so the refresh must find nothing and
        // fall back to no_image and an empty name.
        file.delete()
        shadowOf(withPhoto).receiveResult(gallery.intent, Activity.RESULT_OK, null)
        waitFor { drawableId(withPhoto.findViewById(R.id.imagePhoto)) == R.drawable.no_image }
        assertEquals("", viewModel(withPhoto).lastFileName)

        withPhoto.findViewById<ImageView>(R.id.imageHelp).performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(withPhoto).nextStartedActivity.component!!.className)
        withPhoto.findViewById<ImageButton>(R.id.buttonBack).performClick()
        assertTrue(withPhoto.isFinishing)
    }

    @Test
    fun tapOnPreviewFocuses() {
        val activity = launch().get()
        val focus = activity.findViewById<FocusView>(R.id.focusView)
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f))
        focus.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100f))
        // A single tap is confirmed only after the double-tap timeout, so the looper's clock is
        // advanced past it before the focus requests are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10L))
        assertEquals(1, camera(activity)!!.focusRequests)
    }

    private fun photo(name: String) = File(dir, name).apply { writeBytes(byteArrayOf(1)) }

    private fun touch(action: Int, vararg xs: Float): MotionEvent {
        // One pointer per x value, with ids from 0, all at y 100.
        val properties = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 100f; pressure = 1f; size = 1f } }
        val time = SystemClock.uptimeMillis()
        return MotionEvent.obtain(time, time, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
}

/**
 * AppPreferenceHelper (meant) and the view model factory keep their first context for the whole run:
 * each test starts them anew on its own application.
 */
fun resetPreferences() {
    // Nulls the cached helper, so getInstance builds it again on this test's application.
    ReflectionHelpers.setStaticField(AppPreferenceHelper::class.java, "mPreference", null)
    // Does the same for the shared AndroidViewModelFactory instance.
    ReflectionHelpers.setStaticField(android.arch.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
}

/**
 * Runs the tasks already due on the main looper.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until background work (AsyncTask, Glide, saving) has posted its result. */
fun waitFor(condition: () -> Boolean) {
    // Up to 500 polls 20 ms apart, about 10 s; the sleep gives real background threads time to
    // post their results.
    repeat(500) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
