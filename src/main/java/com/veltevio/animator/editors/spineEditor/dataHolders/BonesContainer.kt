/*
 * Owns the bone tree of the spine being edited and the currently selected bone for a
 * SpineSurfaceView. The tree is loaded from, and saved to, the spine object's bonesJson string,
 * with saving done inside a transaction. Removing a bone detaches its whole subtree and unlinks
 * every slot attached to it. Traversal is a lazy stack-based walk from root, which the visibility
 * filters build on.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.realmUtils.transaction

import java.util.Stack

class BonesContainer(val surfaceView: SpineSurfaceView) {

    var root: Bone? = null

    /**
     * The surface view is notified on every assignment, even when the value is unchanged.
     */
    var selectedBone: Bone? = null
        set(value) {
            field = value
            surfaceView.onBoneSelectionChanged()
        }

    val spineObject: Spine
        get() = surfaceView.activity.spine

    fun removeSelectedBone() {
        val bone = selectedBone ?: return
        removeBone(bone)
        // Selection moves to the removed bone's parent, or to null when it had none.
        selectedBone = bone.parent
    }

    /**
     * The bone keeps its own children, so the subtree is detached as a whole. Slots bound anywhere
     * in it are unbound and recomputed from their absolute state.
     */
    fun removeBone(bone: Bone) {
        bone.parent?.children?.remove(bone)
        if (bone == root) {
            root = null
        }
        bone.slotContainer?.bone = null
        bone.slotContainer?.updateFromAbsolute(false)

        bone.childrenRecursive.forEach { childrenBone ->
            childrenBone.slotContainer?.bone = null
            childrenBone.slotContainer?.updateFromAbsolute(false)
        }
    }

    fun saveBones() {
        spineObject.transaction {
            // With no root, bonesJson is cleared to null.
            bonesJson = root?.toJson()?.toString()
        }
    }

    fun disableOrEnableSubtree(bone: Bone) {
        bone.visible = !bone.visible
        bone.updateAbsolute(false)
        bone.updateAllChildren(false)
    }

    fun loadBones() {
        val json = spineObject.bonesJson.safeJson()
        // A JSON object with no keys means there are no bones.
        if (json.length() == 0) {
            root = null
            return
        }

        root = Bone.fromJson(json)
    }

    /**
     * Depth-first traversal. Children are pushed in order and popped last-first, so with children
     * [A, B], B's subtree is yielded before A's. The root is captured when this is called, but
     * children are read as the sequence is iterated.
     */
    fun traverseBones(): Sequence<Bone> {
        val root = root
        if (root != null) {
            return sequence {
                val stack = Stack<Bone>().apply { add(root) }
                while (stack.isNotEmpty()) {
                    val bone = stack.pop()
                    yield(bone)
                    stack.addAll(bone.children)
                }
            }
        }
        return emptySequence()
    }

    fun getVisibleBones(): Sequence<Bone> = traverseBones()
        .filter { bone -> bone.absoluteVisible }

    /**
     * Unlike getVisibleBones, this also yields bones for which isInvisibleBranchStart is true.
     */
    fun getVisuallyVisibleBones(): Sequence<Bone> = traverseBones()
        .filter { bone -> bone.absoluteVisible || bone.isInvisibleBranchStart }
}
