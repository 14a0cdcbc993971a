// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
