package com.veltevio.animator.activity.drawing

// Consumes every touch so it does not reach the views below
internal class BrushTouchBlocker : android.view.View.OnTouchListener {
    override fun onTouch(v: android.view.View, event: android.view.MotionEvent): Boolean {
        return true
    }

    companion object {
        /**
         * One shared instance is enough because the listener holds no state.
         */
        val INSTANCE = BrushTouchBlocker()
    }
}
