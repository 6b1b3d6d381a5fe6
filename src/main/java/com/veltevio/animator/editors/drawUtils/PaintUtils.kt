/*
 * Copies a Paint through its copy constructor, keeping later changes off the source.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Paint

fun Paint.copy(): Paint {
    return Paint(this)
}
