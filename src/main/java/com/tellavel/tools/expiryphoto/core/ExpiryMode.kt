/*
 * Cycles through four expiry choices, keeping the icon and duration arrays aligned by the index in
 * selected, which matches the companion constants.
 */
package com.tellavel.tools.expiryphoto.core

import com.tellavel.tools.expiryphoto.R

class ExpiryMode(var selected: Int = 0) {

    private val expiryDrawable = arrayOf(
            R.drawable.ic_one,
            R.drawable.ic_five,
            R.drawable.ic_thirty,
            R.drawable.ic_infite
    )

    /**
     * 86400000 is 24*60*60*1000, so the entries are 1, 5 and 30 days in milliseconds; INFINITE
     * maps to 0.
     */
    private val times = arrayOf(86400000L, 432000000L, 2592000000L, 0L)

    companion object {
        const val ONE_DAY = 0
        const val FIVE_DAY = 1
        const val THIRTY_DAY = 2
        const val INFINITE = 3
    }

    fun getTime() : Long {
        return times[selected]
    }

    fun getDrawable() : Int {
        return expiryDrawable[selected]
    }

    fun change() : Int {
        selected++
        if(selected >= expiryDrawable.size) {
            selected = 0
        }
        return getDrawable()
    }
}
