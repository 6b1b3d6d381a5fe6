package com.veltevio.animator.editors.drawingEditor.tools

import android.view.MotionEvent

/**
 * Receives the surface touches that the scale handler leaves over.
 */
interface Tool {
    fun onTouchEvent(event: MotionEvent): Boolean

    companion object {
        /**
         * Milliseconds: a touch released sooner counts as a tap, and moves before it are ignored.
         */
        const val CLICK_WAIT_TIME: Long = 200L
    }
}
