// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat): a flash mode.
package io.fotoapparat.parameter

enum class Flash { OFF, ON, AUTO, TORCH }
