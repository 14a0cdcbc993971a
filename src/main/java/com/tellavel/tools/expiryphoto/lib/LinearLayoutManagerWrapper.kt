/*
 * RecyclerView layout manager that passes each constructor straight to LinearLayoutManager and
 * overrides a single behaviour.
 */
package com.tellavel.tools.expiryphoto.lib

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet

// LinearLayoutManager with predictive item animations turned off
class LinearLayoutManagerWrapper : LinearLayoutManager {
    constructor(context: Context) : super(context)

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Returning false makes RecyclerView skip the pre-layout pass it uses for predictive add and
     * remove animations.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
