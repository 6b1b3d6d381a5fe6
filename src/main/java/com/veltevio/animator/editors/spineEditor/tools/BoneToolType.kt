/*
 * Lists the bone-editing tools and maps a saved name back to one, returning the given default for
 * any unknown name.
 */
package com.veltevio.animator.editors.spineEditor.tools

enum class BoneToolType {
    DRAW_BONE, MOVE_ONE_BONE, MOVE_BONE_TREE;

    companion object {
        private val names = values().map {
            it.toString()
        }

        fun byNameOrDefault(name: String, default: BoneToolType) =
            if (names.contains(name)) {
                valueOf(name)
            } else {
                default
            }
    }
}
