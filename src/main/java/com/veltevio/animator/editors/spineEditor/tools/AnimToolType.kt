/*
 * Lists the animation tools and maps a stored name back to one, returning the given default for
 * any unknown name.
 */
package com.veltevio.animator.editors.spineEditor.tools

enum class AnimToolType {
    MOVE_BONE_TREE, SCALE_BONE;

    companion object {
        private val names = values().map {
            it.toString()
        }

        fun byNameOrDefault(name: String, default: AnimToolType) =
            if (names.contains(name)) {
                valueOf(name)
            } else {
                default
            }
    }
}
