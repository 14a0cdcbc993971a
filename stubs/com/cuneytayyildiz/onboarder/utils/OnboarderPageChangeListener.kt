// Stand-in for the Onboarder walkthrough library (see OnboarderActivity).
package com.cuneytayyildiz.onboarder.utils

interface OnboarderPageChangeListener {
    fun onPageChanged(position: Int)
}
