// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.error

import io.fotoapparat.exception.camera.CameraException

interface CameraErrorListener {
    fun onError(e: CameraException)
}
