/*
 * Runs a fixed, step-by-step guided tour of the spine editor when the activity is in tutorial
 * mode. Each step builds a fresh TutorialView that points at one control and shows text and
 * sometimes a gif. Its listener then performs the matching editor action itself, such as clicking
 * a button, merging slots, installing bones or writing keyframes, and opens the next step. Steps
 * therefore run strictly in chain order, from startTutorial to a final step that finishes the
 * activity. Later steps depend on state built by earlier ones: the merged slots, the two-bone
 * skeleton and the recorded keyframes.
 */
package com.veltevio.animator.activity.spineEditor

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.adapters.spine.TimelineAdapter
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationDataHolder
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.preferences.Preferences
import com.veltevio.animator.tutorial.TutorialView

import org.json.JSONObject

/**
 * Keeps no tutorial state of its own. Every editor object is read anew through the activity on
 * each access, so a step always sees whatever the previous listener left behind.
 */
class SpineEditorTutorialHelper(val activity: SpineEditorActivity) {

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this helper, and delayed button presses run on that thread.
     */
    private val handler = Handler()

    /**
     * Every step asks the package-level factory for a new builder, so no builder settings carry
     * over from one step to the next.
     */
    fun tutorialViewBuilder(): TutorialView.Builder {
        return com.veltevio.animator.tutorial.tutorialViewBuilder(activity)
    }

    private fun isTutorial(): Boolean {
        return activity.isTutorial
    }

    /**
     * Throws if the bones container has no root. Callers depend on step 4 having installed the
     * tutorial skeleton as root first.
     */
    private val firstBone: Bone
        get() = surfaceView.bonesContainer.root!!

    /**
     * The root's first child cast to Bone. In the tutorial skeleton this is the child bone parsed
     * from JSON in step 4.
     */
    private val secondBone: Bone
        get() = firstBone.children[0] as Bone

    /**
     * Indexes 0 and 1 of the slot containers. Both need at least two containers to exist at the
     * moment of access.
     */
    private val firstSlot: SlotContainer
        get() = surfaceView.spineDataHolder.slotContainers[0]

    private val secondSlot: SlotContainer
        get() = surfaceView.spineDataHolder.slotContainers[1]

    val surfaceView: SpineSurfaceView
        get() = activity.surfaceView

    private val timelineAdapter: TimelineAdapter
        get() = activity.timelineAdapter

    private val animationDataHolder: SpineAnimationDataHolder
        get() = surfaceView.animationDataHolder

    /**
     * Returns at once outside tutorial mode. Otherwise the activity is locked to portrait before
     * the first step appears.
     */
    fun startTutorial() {
        if (!isTutorial()) return
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        tutorialViewBuilder().setTarget(activity.findViewById<ToggleButton>(R.id.btnMergeSlots))
                .setInfoText(R.string.tutorial_text_spine0)
                .setListener {
                    // On a ToggleButton, performClick also flips its checked state. The later
                    // steps use callOnClick, which only invokes the click listener.
                    activity.findViewById<ToggleButton>(R.id.btnMergeSlots).performClick()
                    continueTutorial()
                }
                .show()
    }

    /**
     * Has no target view. The user sees only the text, the merge gif and a next button.
     */
    private fun continueTutorial() {
        tutorialViewBuilder()
                .enableNextButton(R.string.tutorial_got_it)
                .setInfoText(R.string.tutorial_text_spine1)
                .setGif(R.raw.tutorial_gif_merge)
                .setListener {
                    // Merges the second slot into the first, with the second slot passed first. It
                    // then selects the first slot and redraws so the result is visible before the
                    // next step.
                    surfaceView.slotToolsContainer.slotMergeTool.mergeSlots(secondSlot, firstSlot)
                    surfaceView.spineDataHolder.selectedSlot = firstSlot
                    surfaceView.updateScreen()
                    continueTutorial2()
                }
                .show()
    }

    private fun continueTutorial2() {
        tutorialViewBuilder().setTarget(activity.findViewById<ImageButton>(R.id.btnSwapAttachment))
                .setInfoText(R.string.tutorial_text_spine2)
                .setListener {
                    // Presses the swap-attachment button on the user's behalf, then chains on.
                    activity.findViewById<ImageButton>(R.id.btnSwapAttachment).callOnClick()
                    continueTutorial3()
                }
                .show()
    }

    private fun continueTutorial3() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setTarget(activity.findViewById<Button>(R.id.btnNextMode))
                .setInfoText(R.string.tutorial_text_spine3)
                .setListener {
                    // The step highlights btnNextMode, but the click is delivered to the
                    // llNextMode layout.
                    activity.findViewById<LinearLayout>(R.id.llNextMode).callOnClick()
                    continueTutorial4()
                }
                .show()
    }

    private fun continueTutorial4() {
        tutorialViewBuilder()
                .setGif(R.raw.tutorial_gif_draw_bones)
                .setTarget(activity.findViewById<ToggleButton>(R.id.btnDrawBones))
                .setInfoText(R.string.tutorial_text_spine4)
                .enableNextButton(R.string.tutorial_got_it)
                .removeDotAnimation()
                .setListener {
                    // Predefined two-bone skeleton attached to the two tutorial slots
                    val bone = Bone.fromJson(JSONObject("{\"x\":32.7,\"y\":193.7,\"length\":144.8,\"rotation\":-89.1,\"children\":[{\"x\":-44.0,\"y\":326.1,\"length\":78.5,\"rotation\":7.8}]}"))
                    // Only the child bone gets updateAbsolute here, before the slots are bound.
                    val bone1 = bone.children[0] as Bone
                    bone1.updateAbsolute(false)
                    // Links are set in both directions: each slot points to its bone and each bone
                    // points back to its slot.
                    firstSlot.bone = bone
                    secondSlot.bone = bone1
                    bone.slotContainer = firstSlot
                    bone1.slotContainer = secondSlot
                    // Slots are recomputed from absolute positions only after the links exist, so
                    // each slot follows its newly assigned bone.
                    firstSlot.updateFromAbsolute(false)
                    secondSlot.updateFromAbsolute(false)
                    // Replacing the root makes firstBone and secondBone resolve to the bones built
                    // here for all later steps.
                    surfaceView.bonesContainer.root = bone
                    surfaceView.updateScreen()
                    // Selects move-one-bone mode before step 5 highlights that same button. Step 5
                    // does the same for move-bone-tree before step 6.
                    activity.findViewById<ToggleButton>(R.id.btnMoveOneBone).callOnClick()
                    continueTutorial5()
                }
                .show()
    }

    private fun continueTutorial5() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setGif(R.raw.tutorial_gif_move_one_bone)
                .setTarget(activity.findViewById<ToggleButton>(R.id.btnMoveOneBone))
                .setInfoText(R.string.tutorial_text_spine5)
                .enableNextButton(R.string.tutorial_got_it)
                .removeDotAnimation()
                .setListener {
                    activity.findViewById<ToggleButton>(R.id.btnMoveBoneTree).callOnClick()
                    continueTutorial6()
                }
                .show()
    }

    private fun continueTutorial6() {
        tutorialViewBuilder()
                .setGif(R.raw.tutorial_gif_change_pose)
                .setTarget(activity.findViewById<ToggleButton>(R.id.btnMoveBoneTree))
                .setInfoText(R.string.tutorial_text_spine6)
                .enableNextButton(R.string.tutorial_got_it)
                .removeDotAnimation()
                .setListener {
                    // This step only explains pose changes. Its listener advances without acting.
                    continueTutorial7()
                }
                .show()
    }

    private fun continueTutorial7() {
        tutorialViewBuilder().setTarget(activity.findViewById<Button>(R.id.btnNextMode))
                .setInfoText(R.string.tutorial_text_spine7)
                .setListener {
                    activity.findViewById<LinearLayout>(R.id.llNextMode).callOnClick()
                    continueTutorial8()
                }
                .show()
    }

    private fun continueTutorial8() {
        tutorialViewBuilder()
                .setTarget(activity.findViewById<RecyclerView>(R.id.rvTimeline))
                .makeRect()
                .removeDotAnimation()
                .enableNextButton(R.string.dialog_ok)
                .setInfoText(R.string.tutorial_text_spine8)
                .setListener {
                    timelineAdapter.scrollToPosition(1, true)
                    continueTutorial9()
                }
                .show()
    }

    private fun continueTutorial9() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine9)
                .enableNextButton(R.string.dialog_ok)
                .setListener {
                    // Rotates the child bone to 28.3 and records a move keyframe at the current
                    // animationTime. It then refreshes highlights, the timeline item at that time
                    // and the drawing. Finally it scrolls the timeline to position 3, where step
                    // 10 records -21.8 the same way before moving on to position 4.
                    secondBone.timelineRotation = 28.3f
                    animationDataHolder.createOrUpdateMoveTimestamp(secondBone)
                    animationDataHolder.updateEditedBonesToHighlight()
                    timelineAdapter.updateItemOnTime(animationDataHolder.animationTime)
                    surfaceView.updateAnimation()
                    timelineAdapter.scrollToPosition(3, true)
                    continueTutorial10()
                }
                .show()
    }

    private fun continueTutorial10() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine10)
                .enableNextButton(R.string.dialog_ok)
                .setListener {
                    secondBone.timelineRotation = -21.8f
                    animationDataHolder.createOrUpdateMoveTimestamp(secondBone)
                    animationDataHolder.updateEditedBonesToHighlight()
                    timelineAdapter.updateItemOnTime(animationDataHolder.animationTime)
                    surfaceView.updateAnimation()
                    timelineAdapter.scrollToPosition(4, true)
                    continueTutorial11()
                }
                .show()
    }

    private fun continueTutorial11() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine11)
                .setTarget(activity.findViewById<Button>(R.id.btnZeroTimestamp))
                .setListener {
                    // Clears the selection and jumps to time zero. Play is pressed 500 ms later
                    // and pressed again 2000 ms after that, so the second press lands 2500 ms
                    // after this listener runs.
                    surfaceView.bonesContainer.selectedBone = null
                    activity.findViewById<Button>(R.id.btnZeroTimestamp).callOnClick()
                    postDelayed(500) {
                        activity.findViewById<ImageButton>(R.id.btnPlayAnim).callOnClick()
                        postDelayed(2000) {
                            activity.findViewById<ImageButton>(R.id.btnPlayAnim).callOnClick()
                        }
                    }
                    // Called at once, not after the posted presses. Step 12 therefore uses
                    // ignoreDelays(false) with a 2500 ms delay, matching 500 + 2000.
                    continueTutorial12()
                }
                .show()
    }

    private fun continueTutorial12() {
        tutorialViewBuilder()
                .ignoreDelays(false)
                .setDelayMillis(2500)
                .setInfoText(R.string.tutorial_text_spine12)
                .setTarget(activity.findViewById<ToggleButton>(R.id.btnScaleAnimationBones))
                .setListener {
                    // Scrolls the timeline back to position 2 and enables bone-scaling mode before
                    // step 13 writes a scale keyframe there.
                    timelineAdapter.scrollToPosition(2, true)
                    activity.findViewById<ToggleButton>(R.id.btnScaleAnimationBones).callOnClick()
                    continueTutorial13()
                }
                .show()
    }

    private fun continueTutorial13() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine13)
                .enableNextButton(R.string.dialog_ok)
                .setListener {
                    // Stretches the root bone to 0.92 by 1.085 and records a scale keyframe. The
                    // root stays selected so step 14 can record its attachment, after which that
                    // step clears the selection.
                    firstBone.timelineScaleX = 0.92f
                    firstBone.timelineScaleY = 1.085f
                    animationDataHolder.createOrUpdateScaleTimestamp(firstBone)
                    animationDataHolder.updateEditedBonesToHighlight()
                    timelineAdapter.updateItemOnTime(animationDataHolder.animationTime)
                    surfaceView.bonesContainer.selectedBone = firstBone
                    surfaceView.updateAnimation()
                    continueTutorial14()
                }
                .show()
    }

    private fun continueTutorial14() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine14)
                .setTarget(activity.findViewById<ImageButton>(R.id.btnSwapAttachmentAnim))
                .setListener {
                    // Stores the root bone's current attachment as a keyframe at the current time.
                    animationDataHolder.createOrUpdateSelectedAttachment(firstBone)
                    timelineAdapter.updateItemOnTime(animationDataHolder.animationTime)
                    surfaceView.bonesContainer.selectedBone = null
                    surfaceView.updateAnimation()
                    timelineAdapter.scrollToPosition(4, true)
                    continueTutorial15()
                }
                .show()
    }

    private fun continueTutorial15() {
        tutorialViewBuilder()
                .setDelayMillis(500)
                .setInfoText(R.string.tutorial_text_spine15)
                .setTarget(activity.findViewById<Button>(R.id.btnZeroTimestamp))
                .setListener {
                    surfaceView.bonesContainer.selectedBone = null
                    // Same replay as step 11, but the second play press is posted 3500 ms after
                    // the first. The presses land 500 ms and 4000 ms after the tap.
                    activity.findViewById<Button>(R.id.btnZeroTimestamp).callOnClick()
                    surfaceView.updateAnimation()
                    postDelayed(500) {
                        activity.findViewById<ImageButton>(R.id.btnPlayAnim).callOnClick()
                        postDelayed(3500) {
                            activity.findViewById<ImageButton>(R.id.btnPlayAnim).callOnClick()
                        }
                    }
                    continueTutorial16()
                }
                .show()
    }

    private fun continueTutorial16() {
        tutorialViewBuilder()
                .ignoreDelays(false)
                .setDelayMillis(3500)
                .setInfoText(R.string.tutorial_text_spine16)
                .setTarget(activity.findViewById<ImageButton>(R.id.btnExportGif))
                .enableNextButton(R.string.tutorial_got_it)
                .setListener {
                    continueTutorial17()
                }
                .show()
    }

    private fun continueTutorial17() {
        // The finished flag is saved as this last step is built, before the user taps Done.
        // Leaving the activity at this point still counts the tutorial as finished.
        Preferences(activity).finishedTutorial = true
        tutorialViewBuilder()
                .setInfoMargin(activity.window.decorView.height / 3)
                .setInfoText(R.string.tutorial_text_spine17)
                .enableNextButton(R.string.dialog_done)
                .setListener {
                    // Reports success to the caller before closing the editor.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                .show()
    }

    /**
     * Wraps the lambda in a Runnable for the shared handler. Nothing in this class removes posted
     * callbacks, so queued presses run on schedule even after later steps have begun.
     */
    internal fun postDelayed(delay: Long, action: (() -> Unit)?) {
        handler.postDelayed(action?.let { Runnable(it) }, delay)
    }
}
