package com.veltevio.animator.tutorial

import android.view.View

/**
 * The view a tutorial step points at, placed in the overlay's coordinates.
 */
class ViewTarget(val view: View, private val tutorialView: TutorialView) {
    val rect: android.graphics.Rect
        get() {
            val at = IntArray(2)
            val origin = IntArray(2)
            view.getLocationOnScreen(at)
            tutorialView.getLocationOnScreen(origin)
            val left = at[0] - origin[0]
            val top = at[1] - origin[1]
            return android.graphics.Rect(left, top, left + view.width, top + view.height)
        }
}
