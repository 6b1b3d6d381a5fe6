package com.veltevio.animator.activity.drawing

import android.view.MotionEvent
import android.view.View

// Consumes every touch so it does not reach the views below
internal class BrushTouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    companion object {
        /**
         * One shared instance is enough because the listener holds no state.
         */
        val INSTANCE = BrushTouchBlocker()
    }
}
