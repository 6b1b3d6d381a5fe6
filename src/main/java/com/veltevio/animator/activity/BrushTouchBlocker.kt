/*
 * Touch listener that consumes every touch event by returning true, so the view gets none.
 */
package com.veltevio.animator.activity

import android.view.MotionEvent
import android.view.View

internal object BrushTouchBlocker : View.OnTouchListener {

    override fun onTouch(brush: View?, event: MotionEvent?) = true
}
