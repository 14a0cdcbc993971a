/*
 * Unit tests of the two mode cycles. change() moves to the next mode and returns its icon,
 * getTime() gives the expiry length in ms with 0 for the infinite mode, and
 * getFlashConfiguration() gives a selector that picks the matching Flash from the offered list.
 */
package com.tellavel.tools.expiryphoto.core

import com.tellavel.tools.expiryphoto.R
import io.fotoapparat.parameter.Flash
import org.junit.Assert.assertEquals
import org.junit.Test

class ModesTest {

    @Test
    fun expiryCyclesThroughItsTimes() {
        val mode = ExpiryMode(ExpiryMode.THIRTY_DAY)
        assertEquals(30 * 86400000L, mode.getTime())
        // From THIRTY_DAY the cycle goes to infinite, then wraps to the first mode, 86400000 ms.
        assertEquals(R.drawable.ic_infite, mode.change())
        assertEquals(0L, mode.getTime())
        assertEquals(R.drawable.ic_one, mode.change())
        assertEquals(86400000L, mode.getTime())
        assertEquals(5 * 86400000L, ExpiryMode(ExpiryMode.FIVE_DAY).getTime())
    }

    @Test
    fun flashCyclesAndSelectsItsMode() {
        val mode = FlashMode(FlashMode.FLASH_ON)
        val offered = Flash.values().asList()
        assertEquals(Flash.ON, mode.getFlashConfiguration()(offered))
        assertEquals(R.drawable.ic_flash_auto, mode.change())
        assertEquals(Flash.AUTO, mode.getFlashConfiguration()(offered))
        assertEquals(R.drawable.ic_flash_off, mode.change())
        assertEquals(Flash.OFF, mode.getFlashConfiguration()(offered))
    }
}
