package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas

import com.veltevio.animator.editors.drawUtils.clear
import com.veltevio.animator.editors.drawUtils.copy

/**
 * A layer's bitmap with undo and redo. Actions have no inverse, so undo redraws the base picture
 * (the state before the oldest kept action) and replays the remaining actions.
 */
class RestorableCanvas(val mainBitmap: Bitmap) {
    private val canvas = Canvas(mainBitmap)
    private val baseBitmap = mainBitmap.copy()
    private val baseCanvas = Canvas(baseBitmap)

    private val undoStack = ArrayList<RestorableAction>()
    private val redoStack = ArrayList<RestorableAction>()

    /**
     * Changes on every perform, undo and redo; compared by the unsaved check, so it never takes -1.
     */
    var actionCounter = 0
        private set

    val lastAction: RestorableAction? get() = undoStack.lastOrNull()
    val undoSize get() = undoStack.size
    val redoSize get() = redoStack.size

    fun performAction(action: RestorableAction) {
        action.perform(canvas, mainBitmap)
        undoStack.add(action)
        redoStack.clear()
        // The oldest action beyond the limit is baked into the base and can no longer be undone.
        if (undoStack.size > MAX_UNDO_SIZE) undoStack.removeAt(0).perform(baseCanvas, baseBitmap)
        actionCounter++
    }

    fun undo() {
        if (undoStack.isEmpty()) return
        redoStack.add(undoStack.removeAt(undoStack.lastIndex))
        restore()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        val action = redoStack.removeAt(redoStack.lastIndex)
        action.perform(canvas, mainBitmap)
        undoStack.add(action)
        actionCounter++
    }

    fun undoEverything() {
        if (undoStack.isEmpty()) return
        redoStack.addAll(undoStack.asReversed())
        undoStack.clear()
        restore()
    }

    fun redoEverything() {
        while (redoStack.isNotEmpty()) redo()
    }

    private fun restore() {
        canvas.clear()
        canvas.drawBitmap(baseBitmap, 0f, 0f, null)
        undoStack.forEach { it.perform(canvas, mainBitmap) }
        actionCounter++
    }

    companion object {
        private const val MAX_UNDO_SIZE = 50
    }
}
