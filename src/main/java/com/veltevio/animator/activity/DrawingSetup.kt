/*
 * Serializable launch parameters for DrawingActivity, passed as an intent extra; an animation or
 * spine id of zero marks a plain drawing.
 */
package com.veltevio.animator.activity

import java.io.Serializable

class DrawingSetup(
    val layeredImageId: Long,
    val projectName: String,
    val drawConfigId: Long,
    val imageName: String,
    val animationId: Long = 0L,
    val spineId: Long = 0L
) : Serializable {

    fun isAnimation(): Boolean {
        return animationId != 0L
    }

    fun isSpine(): Boolean {
        return spineId != 0L
    }
}
