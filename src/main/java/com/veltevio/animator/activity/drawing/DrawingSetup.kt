/*
 * Holds the ids and names that select a layered image and draw config to draw, as one Serializable
 * value.
 */
package com.veltevio.animator.activity.drawing

import java.io.Serializable

/**
 * Drawing setup – what layer to draw
 */
class DrawingSetup(
        val layeredImageId: Long,
        val projectName: String,
        val drawConfigId: Long,
        val imageName: String,
        val animationId: Long = 0,
        val spineId: Long = 0,
        val isTutorial: Boolean = false
) : Serializable {

    /**
     * Zero, the default, means no animation is set.
     */
    fun isAnimation() = animationId != 0L
    fun isSpine() = spineId != 0L
}
