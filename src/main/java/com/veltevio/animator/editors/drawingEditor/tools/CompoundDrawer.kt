package com.veltevio.animator.editors.drawingEditor.tools

/**
 * A tool that previews its result over several touches until it is submitted or cancelled.
 */
interface CompoundDrawer : Tool {
    /**
     * Drops the pending result.
     */
    fun reset()

    /**
     * Applies the pending result to the picture.
     */
    fun submit()

    /**
     * Draws the preview.
     */
    fun updateScreen()
}
