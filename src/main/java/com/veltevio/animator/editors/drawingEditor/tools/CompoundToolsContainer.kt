package com.veltevio.animator.editors.drawingEditor.tools

import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView

/**
 * Holds the active compound tool; while one is active it gets the touches and draws the screen.
 */
class CompoundToolsContainer(val surfaceView: DrawingSurfaceView) {
    private val imageShifter = ImageShifter(surfaceView)
    private var current: CompoundDrawer? = null

    val isCompoundToolEnabled get() = current != null

    fun getCurrentDrawer(): CompoundDrawer? = current

    fun setImageShifter() {
        imageShifter.reset()
        current = imageShifter
    }

    /**
     * Deactivates the tool before submitting, so the state update after it draws the normal screen.
     */
    fun submitDrawer() {
        val drawer = current ?: return
        current = null
        drawer.submit()
        drawer.reset()
    }

    fun cancelDrawer() {
        val drawer = current ?: return
        current = null
        drawer.reset()
        surfaceView.updateStateNoChanges()
    }
}
