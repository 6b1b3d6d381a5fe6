/*
 * Plays the tutorial from the launcher's offer to its last step, with real view animations on; the
 * @After method turns them off again. Each step is a TutorialView inside a dialog. step() moves
 * the main looper's clock forward and picks the step now showing. next() reads its text, then taps
 * its target through the step view or presses its button, and waits for it to fade out. Part 1
 * runs in the drawing editor and part 2 in the rig editor, and at the end the stored spine's slots
 * and bones are checked.
 */
package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.drawing.DrawingActivity;
import com.veltevio.animator.activity.drawing.DrawingActivityTest;
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.preferences.Preferences;
import com.veltevio.animator.tutorial.TutorialView;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;

/** The tutorial the launcher offers: a spine drawn in the drawing editor, then rigged and animated in the rig editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {
    @After
    public void usualViewAnimations() {
        // This is a static Robolectric switch, so it goes back to false after each test.
        ShadowView.setUseRealViewAnimations(false);
    }

    private static void wait(int millis) {
        // Moves the main looper's clock forward by millis, running the tasks and animation frames
        // due in that time without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tutorial step on show, once its delay and fade-in have passed. */
    private static TutorialView step() {
        // 4000 ms covers a step's delay and its fade-in.
        wait(4000);
        TutorialView shown = null;
        // Shown dialogs stay in this list after closing, so only a showing dialog with a
        // TutorialView counts; the last such one wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TutorialView view = Ui.firstOf(dialog.getWindow().getDecorView(), TutorialView.class);
            if (dialog.isShowing() && view != null) shown = view;
        }
        return shown;
    }

    /** The step's text, then a tap on its target where it lies on the screen, or on its button when target is null. */
    private static String next(View target) {
        TutorialView step = step();
        List<String> texts = AppStart.texts(step);
        if (target == null) {
            // A step with a button lists its text at index 0 and the button label at index 1.
            Ui.click(Ui.withText(step, texts.get(1)));
        } else {
            // A step that points at a target has its text only, with no button.
            assertEquals(1, texts.size());
            int[] at = new int[2], origin = new int[2];
            target.getLocationOnScreen(at);
            step.getLocationOnScreen(origin);
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // The target's centre in the step view's coordinates is the target's screen
                // position minus the step's, plus half the size. For example, a target at x 100
                // that is 40 wide, with the step at x 0, gets x 120.
                MotionEvent event = MotionEvent.obtain(now, now, action, at[0] - origin[0] + target.getWidth() / 2f, at[1] - origin[1] + target.getHeight() / 2f, 0);
                step.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        // The step fades out, then its action runs.
        wait(1000);
        // Returns the text so that callers can check which step showed.
        return texts.get(0);
    }

    @Test
    public void tutorialDrawsAndRigsANewSpineToItsEndAndMarksItFinished() throws Exception {
        // Robolectric plays a view animation until it ends; the steps' pulsing dot never does.
        ShadowView.setUseRealViewAnimations(true);
        SpinesMainActivity main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        Ui.answer(null, BUTTON_POSITIVE);
        ActivityController<? extends Activity> info = Ui.next(main);
        // The first step points at the info screen's drawing entry.
        assertEquals(main.getString(R.string.tutorial_text_part1), next(info.get().findViewById(R.id.llDrawing)));

        // Part 1: a head, a duplicated layer with the body, a layer below with the legs.
        ActivityController<? extends Activity> drawingScreen = Ui.next(info.get());
        DrawingActivity drawing = DrawingActivityTest.ready(drawingScreen.get());
        next(drawing.findViewById(R.id.btnBrush));
        next(drawing.findViewById(R.id.btnLayer));
        // The layer list sits in the bottom sheet that the layer button opened.
        RecyclerView layers = drawing.layerBottomSheetHelper.getLayerListAdapter().getRecyclerView();
        next(layers.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.btnDuplicateLayer));
        next(layers.findViewHolderForLayoutPosition(1).itemView);
        next(null);
        next(drawing.findViewById(R.id.btnLayerDown));
        next(null);
        assertEquals(main.getString(R.string.tutorial_text_drawing7), next(null));
        // Three layers: the head, the duplicated layer with the body, and the legs below.
        assertEquals(3, drawing.surfaceView.getCurrentImageContainer().getLayers().size());
        // RESULT_OK is set before leaving, so the info screen receives a result.
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        Ui.leave(drawingScreen, info.get(), false);

        // Part 2: the three layers become slots, two merged; bones, poses on the timeline, the end.
        assertEquals(main.getString(R.string.tutorial_text_part2), next(info.get().findViewById(R.id.llRigging)));
        ActivityController<? extends Activity> editorScreen = Ui.next(info.get());
        SpineEditorActivity editor = (SpineEditorActivity) editorScreen.get();
        // The editor's surface callbacks are run by hand from Robolectric's fake holder, with the
        // view's own size, so the editor gets its surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(editor.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, editor.surfaceView.getWidth(), editor.surfaceView.getHeight());
        // The slots' images are cropped off the main thread.
        for (int i = 0; i < 600 && Ui.dialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            Ui.idle();
        }
        // One entry per step: the id of the view to tap, or 0 for a step closed with its button;
        // 17 steps come before the last one.
        int[] targets = {R.id.btnMergeSlots, 0, R.id.btnSwapAttachment, R.id.btnNextMode, 0, 0, 0, R.id.btnNextMode, 0, 0, 0,
                R.id.btnZeroTimestamp, R.id.btnScaleAnimationBones, 0, R.id.btnSwapAttachmentAnim, R.id.btnZeroTimestamp, 0};
        for (int target : targets) next(target == 0 ? null : editor.findViewById(target));
        assertEquals(main.getString(R.string.tutorial_text_spine17), next(null));
        // Reaching the end stores the finished flag in Preferences.
        assertTrue(new Preferences(editor).getFinishedTutorial());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Ui.leave(editorScreen, info.get(), false);
        // Leaving the rig editor also finishes the info screen.
        assertTrue(info.get().isFinishing());
        Ui.leave(info, main, false);

        Spine spine = main.getAssetRepo().getNotExampleSpines().get(0);
        assertEquals(2, spine.getSlots().size());
        // The root of the bones JSON has exactly one child bone.
        assertEquals(1, new JSONObject(spine.getBonesJson()).getJSONArray("children").length());
    }
}
