/*
 * Contract for keyframe values that copy a same-typed instance or reset.
 */
package com.veltevio.animator.model.spine.animation.timelines

interface BoneTimestamp<T : BoneTimestamp<T>> {
    fun copyFromOther(other: T)
    fun reset()
}
