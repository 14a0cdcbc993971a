// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat): the preview,
// a plain frame while the camera runs, and the view over it that takes the touches.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class CameraView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var previewing = false

    internal fun showPreview(on: Boolean) {
        previewing = on
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (previewing) canvas.drawColor(FRAME_COLOR)
    }

    companion object {
        const val FRAME_COLOR = 0xFF607D8B.toInt()
    }
}

class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    override fun onTouchEvent(event: MotionEvent) = true
}
