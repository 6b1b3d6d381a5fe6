/*
 * Runs a fixed, step-by-step tutorial over the drawing screen, but only when the activity's
 * drawing setup is in tutorial mode. Each step shows a tutorial view, usually pointing at a
 * control. Its listener performs the demonstrated action itself, such as drawing a bitmap onto the
 * canvas, duplicating or selecting a layer, or adding a layer below, and then shows the next step.
 * The steps therefore run strictly in order, from startTutorial to the last step, which finishes
 * the activity with RESULT_OK. Every collaborator is reached through a getter on the activity, so
 * each lookup happens fresh at the moment it is used.
 */
package com.veltevio.animator.activity.drawing

import android.app.Activity
import android.content.pm.ActivityInfo
import android.widget.ImageButton
import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.adapters.LayerListAdapter
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.BitmapAction
import com.veltevio.animator.editors.drawingEditor.dataHolders.ImageContainer
import com.veltevio.animator.tutorial.Focus
import com.veltevio.animator.tutorial.TutorialView
import com.veltevio.animator.tutorial.tutorialViewBuilder
import com.veltevio.animator.utils.commonUtils.getBitmapFromDrawable
import com.veltevio.animator.utils.commonUtils.onShowing

class DrawingTutorialHelper(internal val activity: DrawingActivity) {
    private val drawingSetup: DrawingSetup
        get() = activity.drawingSetup

    /**
     * Re-evaluated on every access rather than cached, so a step draws into whatever container the
     * surface view reports after earlier steps have changed layers.
     */
    private val imageContainer: ImageContainer
        get() = activity.surfaceView.getCurrentImageContainer()

    private val layerBottomSheetHelper: LayerBottomSheetHelper
        get() = activity.layerBottomSheetHelper

    internal val layerListAdapter: LayerListAdapter
        get() = layerBottomSheetHelper.layerListAdapter

    private val surfaceView: DrawingSurfaceView
        get() = activity.surfaceView

    private fun tutorialViewBuilder(): TutorialView.Builder {
        return tutorialViewBuilder(activity)
    }

    fun startTutorial() {
        // Outside tutorial mode nothing is shown and no step listener is ever registered.
        if (!drawingSetup.isTutorial) {
            return
        }
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        tutorialViewBuilder()
            .setInfoText(R.string.tutorial_text_drawing0)
            .setTarget(activity.findViewById<ToggleButton>(R.id.btnBrush))
            .setListener {
                val initialBitmap = getBitmapFromDrawable(activity, R.drawable.smile_tutorial_0)
                imageContainer.restorableCanvas.performAction(BitmapAction(initialBitmap))
                // Called after each bitmap action so the surface view picks up the changed canvas
                // before the next step appears.
                surfaceView.updateState()

                continueTutorial()
            }.show()
    }

    private fun continueTutorial() {
        tutorialViewBuilder().setInfoText(R.string.tutorial_text_drawing1)
            .setTarget(activity.findViewById<ImageButton>(R.id.btnLayer))
            .setListener {
                // Expanding the sheet makes the layer list visible, which the next step waits for.
                layerBottomSheetHelper.fullyExpand()
                continueTutorial2()
            }.show()
    }

    private fun continueTutorial2() {
        // The lookup is deferred until the list is showing, because
        // findViewHolderForLayoutPosition returns null for rows not yet laid out, and the cast
        // below would then throw.
        layerListAdapter.recyclerView.onShowing {
            val viewHolder = layerListAdapter.recyclerView
                .findViewHolderForLayoutPosition(0) as LayerListAdapter.MyViewHolder
            tutorialViewBuilder()
                .setInfoText(R.string.tutorial_text_drawing2)
                .setTarget(viewHolder.btnDuplicate)
                .setListener {
                    // Duplicating layer 0 adds a second row, which is why the following step looks
                    // up position 1.
                    layerListAdapter.duplicateLayer(0)
                    continueTutorial3()
                }.show()
        }
    }

    internal fun continueTutorial3() {
        layerListAdapter.recyclerView.onShowing {
            val viewHolder = layerListAdapter.recyclerView
                .findViewHolderForLayoutPosition(1) as LayerListAdapter.MyViewHolder
            tutorialViewBuilder()
                .setInfoText(R.string.tutorial_text_drawing3)
                .setTarget(viewHolder.root)
                .setFocusType(Focus.MINIMUM)
                .setListener {
                    // Selecting the copy at position 1 means the bitmap drawn in step 4 goes
                    // through the container that is current after this selection.
                    layerListAdapter.selectLayer(1)
                    continueTutorial4()
                }.show()
        }
    }

    internal fun continueTutorial4() {
        tutorialViewBuilder().setInfoText(R.string.tutorial_text_drawing4)
            .setListener {
                val bitmap = getBitmapFromDrawable(activity, R.drawable.smile_tutorial_1)
                imageContainer.restorableCanvas.performAction(BitmapAction(bitmap))
                surfaceView.updateState()

                continueTutorial5()
            }.show()
    }

    private fun continueTutorial5() {
        // This step is shown after a 500 ms delay.
        tutorialViewBuilder().setInfoText(R.string.tutorial_text_drawing5)
            .setDelayMillis(500)
            .setTarget(activity.findViewById<ImageButton>(R.id.btnLayerDown))
            .setListener {
                // A new layer is added below, and step 6 then draws its bitmap into whichever
                // container is current afterwards.
                activity.addLayerDown()

                continueTutorial6()
            }.show()
    }

    private fun continueTutorial6() {
        tutorialViewBuilder().setInfoText(R.string.tutorial_text_drawing6)
            .setListener {
                val bitmap = getBitmapFromDrawable(activity, R.drawable.smile_tutorial_2)
                imageContainer.restorableCanvas.performAction(BitmapAction(bitmap))
                surfaceView.updateState()

                continueTutorial7()
            }.show()
    }

    private fun continueTutorial7() {
        tutorialViewBuilder().setInfoText(R.string.tutorial_text_drawing7)
            .setListener {
                // RESULT_OK tells the calling screen that the tutorial ran through to the end.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }.show()
    }
}
