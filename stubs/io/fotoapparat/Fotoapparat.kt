// Stand-in for the Fotoapparat camera library, which no registry here serves; there is no camera
// device under Robolectric either. A plain camera: it opens and closes, keeps its zoom and flash,
// and takes frames that it saves as real JPEG files. Only the members that the app calls.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.error.CameraErrorListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat internal constructor(
        private val cameraView: CameraView,
        private val focusView: FocusView?,
        private val errorListener: CameraErrorListener?,
        flashSelector: ((Iterable<Flash>) -> Flash)?) {

    /** The flash modes this camera offers; selectors pick from them. */
    private val flashModes: List<Flash> = Flash.values().asList()
    var flash: Flash = flashSelector?.invoke(flashModes) ?: Flash.OFF
        private set
    var zoom: Float = 0f
        private set
    var isStarted: Boolean = false
        private set
    var focusRequests: Int = 0
        private set

    fun start() {
        isStarted = true
        cameraView.showPreview(true)
    }

    fun stop() {
        isStarted = false
        cameraView.showPreview(false)
    }

    fun setZoom(level: Float) {
        zoom = level
    }

    fun focus() {
        if (isStarted) {
            focusRequests++
            focusView?.invalidate()
        }
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flash?.let { flash = it(flashModes) }
    }

    /** Takes a frame of the preview; a stopped camera reports an error and gives no frame. */
    fun takePicture(): PhotoResult {
        if (!isStarted) {
            errorListener?.onError(CameraException("The camera is not started"))
            return PhotoResult(null)
        }
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(CameraView.FRAME_COLOR)
        return PhotoResult(frame)
    }

    class Builder internal constructor() {
        private var cameraView: CameraView? = null
        private var focusView: FocusView? = null
        private var errorListener: CameraErrorListener? = null
        private var flashSelector: ((Iterable<Flash>) -> Flash)? = null

        fun into(view: CameraView) = apply { cameraView = view }

        fun focusView(view: FocusView) = apply { focusView = view }

        fun cameraErrorCallback(listener: CameraErrorListener) = apply { errorListener = listener }

        fun flash(selector: (Iterable<Flash>) -> Flash) = apply { flashSelector = selector }

        fun build() = Fotoapparat(cameraView!!, focusView, errorListener, flashSelector)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun with(context: Context) = Builder()
    }
}
