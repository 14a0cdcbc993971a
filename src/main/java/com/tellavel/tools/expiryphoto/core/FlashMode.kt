/*
 * Holds the camera flash choice as an index into flashDrawable. change steps through auto, off and
 * on and wraps back to auto, and getFlashConfiguration converts the current choice into a
 * Fotoapparat flash selector.
 */
package com.tellavel.tools.expiryphoto.core

import com.tellavel.tools.expiryphoto.R
import io.fotoapparat.parameter.Flash
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.off
import io.fotoapparat.selector.on
import io.fotoapparat.selector.torch

class FlashMode(var selected: Int = 0) {

    private val flashDrawable = arrayOf(
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
    )

    companion object {
        const val AUTO_FLASH = 0
        const val FLASH_OFF = 1
        const val FLASH_ON = 2
        const val TORCH = 3
    }

    fun getDrawable() : Int{
        return flashDrawable[selected]
    }

    fun change() : Int {
        selected++
        if(selected >= flashDrawable.size) {
            selected = 0
        }
        return getDrawable()
    }

    fun getFlashConfiguration() : (sequence: Iterable<Flash>) -> Flash {
        // The mapping keys on the drawable id at the selected index, so reordering flashDrawable
        // changes which selector each index yields.
        return when(flashDrawable[selected]) {
            R.drawable.ic_flash_auto -> autoFlash()
            R.drawable.ic_flash_off -> off()
            R.drawable.ic_flash_on -> on()
            else -> torch()
        }
    }
}
