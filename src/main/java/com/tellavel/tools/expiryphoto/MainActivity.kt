/*
 * Runs a camera screen that saves photos into an app directory, names each file from the current
 * expiry mode's time, and deletes files that Encoder reports as expired. A nested AndroidViewModel
 * keeps flash mode, expiry mode, zoom factor and the last photo's name across activity recreation,
 * and writes them to preferences in onStop. onCreate wires the controls and starts the camera only
 * when camera permission is already held; otherwise the camera starts from the permission result.
 * A background task reloads the last file name, shows its thumbnail and sweeps expired files.
 * Pinch gestures and the zoom seek bar both write the shared zoom factor, so the two stay in step.
 */
package com.tellavel.tools.expiryphoto

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaActionSound
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.tellavel.tools.expiryphoto.core.ExpiryMode
import com.tellavel.tools.expiryphoto.core.FlashMode
import com.tellavel.tools.expiryphoto.lib.AppPreferenceHelper
import com.tellavel.tools.expiryphoto.lib.Encoder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikhaellopez.circularimageview.CircularImageView

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.error.CameraErrorListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.io.File

class MainActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera permission reply.
     */
    private val MY_CAMERA_REQUEST_CODE: Int = 100
    private lateinit var mGestureDetector: GestureDetector
    private lateinit var mScaleDetector: ScaleGestureDetector
    /**
     * Stays null until permission is held and initCamera runs, and every use goes through ?., so
     * the controls do nothing before then.
     */
    private var fotoapparat: Fotoapparat? = null
    private lateinit var mViewModel: AppViewModel
    /**
     * Request code for the gallery screen, whose return triggers a thumbnail reload in
     * onActivityResult.
     */
    private val ACTIVITY_GALLERY: Int = 1212

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // ViewModelProviders hands back the same AppViewModel after rotation, so zoom and modes
        // survive recreation of the activity.
        mViewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        mScaleDetector = ScaleGestureDetector(this, ScaleListener())
        mGestureDetector = GestureDetector(this, GestureListener())

        // mInitialized comes from preferences and is set to 1 before help opens, so the help
        // screen opens automatically only on the first run.
        if(mViewModel.mInitialized == 0) {
            mViewModel.updateInitStatus()
            startActivity(Intent(this, HelpActivity::class.java))
        }

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            super.onBackPressed()
        }



        // If permission is missing, checkCameraPermission requests it and returns false, and
        // initCamera runs later from onRequestPermissionsResult.
        if (checkCameraPermission()) {
            initCamera()
        }
        findViewById<ImageView>(R.id.imageHelp).setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
        findViewById<CircularImageView>(R.id.imagePhoto).setOnClickListener {
            // A blank name means no photo has been taken, so tapping the thumbnail does nothing.
            if (mViewModel.lastFileName.isNotBlank()) {
                val intent = Intent(this, GalleryActivity::class.java)
                // Passes the last photo as a file URI with an image MIME type, started for a
                // result so that coming back refreshes the thumbnail.
                intent.setDataAndType(Uri.parse("file://" + File(Encoder.getDir(this), mViewModel.lastFileName).absolutePath), "image/*")
                startActivityForResult(intent, ACTIVITY_GALLERY)
            }
        }

        findViewById<TextView>(R.id.textZoom).text = getString(R.string.zoom_status, 0) + "%"
        findViewById<SeekBar>(R.id.seekZoom).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Log.i("Beka", "Progress: $progress")
                // Only user drags zoom the camera, because progress set by ScaleListener comes
                // after it has already applied the same zoom.
                if (fromUser) {
                    // Progress is divided by 100 to give the camera's zoom fraction, e.g. 45 gives
                    // 0.45.
                    mViewModel.scaleFactor = progress.toFloat() / 100
                    fotoapparat?.setZoom(mViewModel.scaleFactor)
                }

                // The label updates for both user and programmatic changes, so pinch zoom also
                // refreshes it.
                findViewById<TextView>(R.id.textZoom).text = getString(R.string.zoom_status, progress) + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        findViewById<Button>(R.id.buttonCapture).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
            }
            // The flash panel is shown, faded out over 100 ms, then hidden when the animation
            // ends, giving a shutter flash effect.
            findViewById<View>(R.id.pnlFlash).visibility = View.VISIBLE
            val fadeOut = AlphaAnimation(1.0F, 0.0F).apply {
                duration = 100
                setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<View>(R.id.pnlFlash).visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }
                })
            }
            findViewById<View>(R.id.pnlFlash).startAnimation(fadeOut)

            val photoResult: PhotoResult? = fotoapparat?.takePicture()
            // Encoder builds the name from the expiry mode's time, and GenerateThumb later passes
            // the same name to Encoder.isExpired.
            val file = File(Encoder.getDir(this), Encoder.generateFileName(mViewModel.mExpiryMode.getTime()))
            val pendingResult: PendingResult<Unit>? = photoResult?.saveToFile(file)
            // The name is recorded right away, but the thumbnail loads only in whenDone, after the
            // save has finished writing the file.
            mViewModel.storeLastFileName(file.name)
            pendingResult?.whenDone(object : WhenDoneListener<Unit> {
                override fun whenDone(it: Unit?) {
                    generateThumbnail(mViewModel.lastFileName)
                }
            })
        }

        // Runs on every creation to reload the last file name, show its thumbnail and delete
        // expired files.
        GenerateThumb().execute()

        findViewById<ImageView>(R.id.imageFlashMode).setImageResource(mViewModel.mFlashMode.getDrawable())
        findViewById<ImageView>(R.id.imageFlashMode).setOnClickListener {
            // change() moves to the next mode and returns its icon, and the new flash setting is
            // pushed to the running camera without a restart.
            findViewById<ImageView>(R.id.imageFlashMode).setImageResource(mViewModel.mFlashMode.change())
            fotoapparat?.updateConfiguration(UpdateConfiguration.builder()
                    .flash(mViewModel.mFlashMode.getFlashConfiguration())
                    .build())
        }

        findViewById<ImageView>(R.id.imageExpiry).setImageResource(mViewModel.mExpiryMode.getDrawable())
        findViewById<ImageView>(R.id.imageExpiry).setOnClickListener {
            // Only the view model's mode changes here, and it takes effect at the next capture
            // when the file name is built.
            findViewById<ImageView>(R.id.imageExpiry).setImageResource(mViewModel.mExpiryMode.change())
        }
    }

    /**
     * Loads the file into the circular preview only if it exists, with a tenth-size version first.
     * Disk and memory caching are off, so the image is always read from the current file.
     */
    fun generateThumbnail(fileName: String) {
        val file = File(getExternalFilesDir(Encoder.DIR), fileName)
        if (file.exists()) {
            val options = RequestOptions()
                    .placeholder(R.drawable.no_image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
            Glide.with(this)
                    .load(file)
                    .apply(options)
                    .thumbnail(0.1f)
                    .into(findViewById<CircularImageView>(R.id.imagePhoto))
        }
    }

    /**
     * The scale and tap detectors see every event first, and the scale detector consumes it while
     * a pinch is in progress.
     * Otherwise the event goes to the activity's own touch handling.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Both detectors receive every event, so a tap can focus even when no pinch is under way.
        mScaleDetector.onTouchEvent(event)
        mGestureDetector.onTouchEvent(event)
        return if (mScaleDetector.isInProgress) {
            true
        } else super.onTouchEvent(event)
    }

    /**
     * Turns pinch gestures into zoom values held in the view model and copies them to the seek
     * bar.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        var isScaling = false
        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            isScaling = true
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            isScaling = false
            super.onScaleEnd(detector)
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The pinch ratio is damped by 0.8 and added to the zoom. For example, a ratio of 1.25
            // adds 0.2, so 0.5 becomes 0.7; the result is then clamped to the 0 to 1 range.
            mViewModel.scaleFactor += (detector.scaleFactor - 1) * 0.8f
            if (mViewModel.scaleFactor > 1) {
                mViewModel.scaleFactor = 1f
            } else if (mViewModel.scaleFactor < 0) {
                mViewModel.scaleFactor = 0f
            }
            fotoapparat?.setZoom(mViewModel.scaleFactor)
            // Converts the zoom to a percentage. Setting progress calls onProgressChanged with
            // fromUser false, which only updates the label.
            val progress = Math.round(mViewModel.scaleFactor * 100)
            findViewById<SeekBar>(R.id.seekZoom).progress = progress
            return true
        }
    }

    /**
     * Binds the camera to the preview and focus views with the stored flash setting. Camera errors
     * are shown as a long toast.
     */
    private fun createFotoapparat(): Fotoapparat {
        return Fotoapparat.with(this)
                .into(findViewById<CameraView>(R.id.cameraView))// view which will draw the camera preview
                .focusView(findViewById<FocusView>(R.id.focusView))
                .flash(mViewModel.mFlashMode.getFlashConfiguration())
                .cameraErrorCallback(object : CameraErrorListener {
                    override fun onError(e: CameraException) {
                        Toast.makeText(this@MainActivity, e.toString(), Toast.LENGTH_LONG).show()
                    }

                })
                .build()
    }

    private fun initCamera() {
        fotoapparat = createFotoapparat()
        fotoapparat?.start()
        // The touch listener is attached only after the camera exists, so taps and pinches on the
        // preview reach a live camera.
        findViewById<FocusView>(R.id.focusView).setOnTouchListener(this)

    }

    /**
     * Below Android M, permissions are granted at install, so this returns true without asking.
     */
    private fun checkCameraPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA),
                        MY_CAMERA_REQUEST_CODE)
                return false
            }
        }
        return true
    }


    /**
     * Restarts the camera after a stop. The call does nothing while permission is still missing
     * and the camera is null.
     */
    override fun onStart() {
        super.onStart()
        fotoapparat?.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
        // Persists the last file name and both modes here, so they are stored whenever the screen
        // leaves view.
        mViewModel.storeData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // Only the first result is checked, because exactly one permission was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera()
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Fires only once a double tap is ruled out, and asks the camera to refocus.
         */
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            Log.i("Beka", "onSingleTapConfirmed")
            fotoapparat?.focus()
            return true
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar home arrow behaves like the back button.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the thumbnail from the stored last file name and deletes expired photos.
     */
    inner class GenerateThumb : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String {
            // Reads the preference off the main thread, and onPostExecute then uses the name on
            // the UI thread.
            mViewModel.refreshLastFileName()
            return mViewModel.lastFileName
        }

        override fun onPostExecute(result: String?) {
            // With no stored name, the placeholder image is shown instead of a thumbnail.
            if (result.isNullOrBlank()) {
                findViewById<CircularImageView>(R.id.imagePhoto).setImageResource(R.drawable.no_image)
            } else {
                generateThumbnail(result!!)
            }

            var delCount = 0
            // Checks every file name in the photo directory against Encoder.isExpired.
            for (fileName in Encoder.getDir(this@MainActivity).list()) {
                if (Encoder.isExpired(fileName)) {
                    // An exception on one file is ignored, so the sweep goes on. delCount counts
                    // delete calls that did not throw, whatever delete returns.
                    try {
                        File(Encoder.getDir(this@MainActivity), fileName).delete()
                        delCount++
                    } catch (ignored: Exception) {
                    }
                }
            }
            Log.i("Beka", "$delCount expired file has been deleted")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_GALLERY) {
            GenerateThumb().execute()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Holds camera settings and the last photo name, loaded from AppPreferenceHelper when the
     * model is created.
     */
    class AppViewModel(app: Application) : AndroidViewModel(app) {
        private val pref: AppPreferenceHelper
        var lastFileName: String
            /**
             * Outside code can change it only through storeLastFileName and refreshLastFileName.
             */
            private set
        var mFlashMode: FlashMode
        var mExpiryMode: ExpiryMode
        /**
         * Zoom is a fraction from 0 to 1. It is not persisted and starts at 0 for each new model.
         */
        var scaleFactor: Float = 0f
        /**
         * 0 means the help screen has not been shown yet, and updateInitStatus sets it to 1.
         */
        var mInitialized: Int

        init {
            pref = AppPreferenceHelper.getInstance(app.baseContext)
            lastFileName = pref.getLastFile()
            mFlashMode = FlashMode(pref.getLastFlashMode())
            mExpiryMode = ExpiryMode(pref.getLastExpiryMode())
            mInitialized = pref.getInitStatus()
        }

        fun updateInitStatus() {
            mInitialized = 1
            pref.storeInitStatus(mInitialized)
        }

        fun storeData() {
            // Called only from onStop, so choices made since the last stop live only in memory.
            pref.storeLastFile(lastFileName)
            pref.storeExpiryMode(mExpiryMode.selected)
            pref.storeFlashMode(mFlashMode.selected)

        }

        fun refreshLastFileName() {
            // Replaces the in-memory name with the stored one, so a name set by storeLastFileName
            // but not yet saved by storeData is overwritten.
            lastFileName = pref.getLastFile()
        }

        fun storeLastFileName(fileName: String) {
            lastFileName = fileName
        }
    }
}
