/*
 * Names the two slot tools; byNameOrDefault turns a stored name back into a value, returning
 * default instead of throwing for unknown names.
 */
package com.veltevio.animator.editors.spineEditor.tools

enum class SlotToolType {
    TRANSFORM_TOOL,
    SLOT_MERGE_TOOL;

    companion object {
        private val names = values().map { it.toString() }
        fun byNameOrDefault(name: String, default: SlotToolType): SlotToolType {
            return if (names.contains(name)) {
                SlotToolType.valueOf(name)
            } else {
                default
            }
        }
    }
}
