// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat): a taken photo,
// written to a file off the main thread, with the result handed back on the main thread.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val worker = Executors.newSingleThreadExecutor { Thread(it, "fotoapparat").apply { isDaemon = true } }

class PhotoResult internal constructor(private val frame: Bitmap?) {

    /** Writes the frame as a JPEG; the result is null when there is no frame or the write fails. */
    fun saveToFile(file: File): PendingResult<Unit> = PendingResult(worker.submit(Callable {
        FileOutputStream(file).use { check(frame!!.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
    }))
}

class PendingResult<T> internal constructor(private val future: Future<T>) {

    fun whenDone(listener: WhenDoneListener<T>) {
        worker.execute {
            val result = try { future.get() } catch (e: Exception) { null }
            Handler(Looper.getMainLooper()).post { listener.whenDone(result) }
        }
    }
}

interface WhenDoneListener<T> {
    fun whenDone(it: T?)
}
