/*
 * Names four tool kinds: two brushes, an eraser and a bucket fill.
 */
package com.veltevio.animator.editors.drawingEditor

enum class BrushType {
    BRUSH,
    FILL_BRUSH,
    ERASER,
    BUCKET_FILL
}
