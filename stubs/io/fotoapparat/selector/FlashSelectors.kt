// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat): flash selectors,
// each picking its mode from the modes the camera offers, or off where the camera lacks it.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash

private fun select(mode: Flash): (Iterable<Flash>) -> Flash = { offered -> if (mode in offered) mode else Flash.OFF }

fun autoFlash() = select(Flash.AUTO)

fun off() = select(Flash.OFF)

fun on() = select(Flash.ON)

fun torch() = select(Flash.TORCH)
