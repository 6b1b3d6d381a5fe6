/*
 * Robolectric tests with native graphics, and with ObjectActivityTest's Gallery shadow, that drive
 * the spine rig editor the way a user would. open stores the spine "Rig" with three 100 x 100
 * layers in SPINE_PROJECT, launches SpinesMainActivity, goes to the spine's info screen and calls
 * reopen. reopen enters the editor, takes the bitmap its surface draws into and waits for the
 * cropping dialog to close. touch and at map spine coordinates through the surface's draw matrix,
 * so tests give every point in spine units. reopen replaces editor, rig, surface and screen each
 * time, while main and info stay as open left them.
 */
package com.veltevio.animator.activity.spineEditor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.recyclerview.widget.RecyclerView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.ObjectActivityTest;
import com.veltevio.animator.activity.SpinesMainActivity;
import com.veltevio.animator.activity.SpineInfoActivity;
import com.veltevio.animator.activity.SpinesMainActivityTest;
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView;
import com.veltevio.animator.model.Layer;
import com.veltevio.animator.model.LayeredImage;
import com.veltevio.animator.model.spine.Bone;
import com.veltevio.animator.model.spine.Slot;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.model.spine.SpineAnimation;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The rig editor as a user works in it: a spine with three drawn layers, touches on its surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ObjectActivityTest.Gallery.class)
public class SpineEditorActivityTest {
    private SpinesMainActivity main;
    private Activity info;
    private ActivityController<? extends Activity> editor;
    private SpineEditorActivity rig;
    private SpineSurfaceView surface;
    private Bitmap screen;

    /** A 100 x 100 layer with a filled square. */
    static Bitmap square(int left, int top, int size, int color) {
        // The bitmap starts fully transparent and only the square is painted, so cropping leaves
        // just the square. For example, square(10, 10, 20, RED) fills pixels 10 to 30 on both
        // axes.
        Bitmap layer = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(layer).drawRect(left, top, left + size, top + size, paint);
        return layer;
    }

    /**
     * The spine "Rig", drawn before in three layers (red, blue, green squares), opened in the rig editor
     * from the launcher. Centred and cropped, the squares lie at (-40..-20, -40..-20), (0..40, 0..40) and
     * (-40..-20, 10..30) in spine coordinates.
     */
    private void open() throws Exception {
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "SPINE_PROJECT");
        AssetRepo assets = new AssetRepo(project);
        Spine spine = assets.createSpineObject("Rig", false);
        assets.transaction(repo -> {
            // The first layer initialises the spine's uncropped image. The two added at positions
            // 1 and 2 follow it, giving the slots "Layer 1", "Layer 2" and "Layer 3".
            repo.initLayeredImage(spine.getUncroppedImageReq(), 100, 100, null, square(10, 10, 20, Color.RED));
            repo.addNewLayer(spine.getUncroppedImageReq(), 100, 100, 1, square(50, 50, 40, Color.BLUE));
            return repo.addNewLayer(spine.getUncroppedImageReq(), 100, 100, 2, square(10, 60, 20, Color.GREEN));
        });
        // Closed before the launcher starts, so the screens read the spine as stored here.
        project.close();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        // The launcher shows a dialog first, and the negative button dismisses it before the spine
        // row is clicked.
        Ui.answer(null, BUTTON_NEGATIVE);
        Ui.click(SpinesMainActivityTest.row(main.findViewById(R.id.rvSpines), "Rig"));
        info = Ui.next(main).get();
        reopen();
    }

    /** Rigging on the spine's info screen; the window system gives the editor its surface. */
    private void reopen() throws Exception {
        Ui.click(info.findViewById(R.id.llRigging));
        editor = Ui.next(info);
        rig = (SpineEditorActivity) editor.get();
        surface = rig.surfaceView;
        // Ui.surface gives the bitmap the editor's surface draws into, and at reads its pixels.
        screen = Ui.surface(surface);
        settle();
    }

    /** Lets the work of other threads reach the screen until done (at most a second). */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of a 10 ms sleep followed by a main-looper idle, about a second in all.
        // The final assert fails the test if the condition never came true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Ui.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The cropping runs on a thread of its own behind a progress dialog. */
    private static void settle() throws Exception {
        // Done when the current dialog is not a ProgressDialog, including when no dialog is open.
        waitFor(() -> !(Ui.dialog() instanceof ProgressDialog));
    }

    private void leave() {
        Ui.leave(editor, info, true);
    }

    /** One finger at spine point (x, y). */
    private void touch(int action, float x, float y) {
        float[] point = {x, y};
        // Converts the spine point to screen pixels with the surface's current draw matrix, so the
        // touch follows any zoom or pan.
        surface.getScaleHandler().getDrawMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
        // Runs the work the touch posted, so the redraw lands in screen before the caller checks
        // it.
        Ui.idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger held past the tap time, then drawn to (x1, y1). */
    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The 210 ms wait makes the finger count as held, so the editor treats the moves as a drag
        // and not as a tap.
        Thread.sleep(210);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** The colour on the screen at spine point (x, y), as R, G, B or "-" for none of them. */
    private String at(float x, float y) {
        float[] point = {x, y};
        surface.getScaleHandler().getDrawMatrix().mapPoints(point);
        // The mapped point is truncated to whole pixels before it is read.
        int pixel = screen.getPixel((int) point[0], (int) point[1]);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // A letter needs its channel above 200 and the other two below 100, checked in the order
        // R, G, B. Transparent areas, the background and mixed colours all give "-".
        return r > 200 && g < 100 && b < 100 ? "R" : g > 200 && r < 100 && b < 100 ? "G" : b > 200 && r < 100 && g < 100 ? "B" : "-";
    }

    private String screen(float... xy) {
        StringBuilder colors = new StringBuilder();
        // Reads its arguments as x, y pairs, one letter per pair; screen(-30, -30, 20, 20) returns
        // two letters.
        for (int i = 0; i < xy.length; i += 2) colors.append(at(xy[i], xy[i + 1]));
        return colors.toString();
    }

    /** The stored slots: name and number of attachments. */
    private List<String> slots() {
        List<String> slots = new ArrayList<>();
        // " xN" is added only when a slot has more than one attachment, for example "Layer 2 x2".
        for (Slot slot : rig.spine.getSlots()) slots.add(slot.getName() + (slot.getAttachments().size() > 1 ? " x" + slot.getAttachments().size() : ""));
        return slots;
    }

    private String message() {
        return ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString();
    }

    private void option(int item) {
        Ui.click(rig.findViewById(R.id.btnOptions));
        // The popup item is run by its id, not found by its title.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Ui.idle();
    }

    /** The panel the help dialog shows; OK closes it. */
    private int help() {
        Ui.click(rig.findViewById(R.id.btnHelp));
        View help = Ui.dialog().getWindow().getDecorView();
        // The slots panel is checked first, then the bones panel; if neither is shown, the
        // animation panel is assumed.
        int shown = help.findViewById(R.id.llHelpSlotsMode).isShown() ? R.id.llHelpSlotsMode
                : help.findViewById(R.id.llHelpBonesMode).isShown() ? R.id.llHelpBonesMode : R.id.llHelpAnimMode;
        Ui.click(help.findViewById(R.id.btnOk));
        // OK must close the help dialog before the test goes on.
        assertNull(Ui.dialog());
        return shown;
    }

    private void pick(int... sizes) throws Exception {
        pick(false, sizes);
    }

    /**
     * The gallery answers the pick started last with green squares of these sizes, or cancels it;
     * withData: it puts the first one in the answer's data too, as some pickers do.
     */
    private void pick(boolean withData, int... sizes) throws Exception {
        ClipData clip = null;
        for (int size : sizes) {
            // Each size becomes a green PNG in the cache directory, named after the size, so a
            // test picking the same size twice reuses one file name.
            File file = new File(rig.getCacheDir(), size + ".png");
            Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The first uri starts the ClipData with an empty label, and each later uri is added
            // to it.
            if (clip == null) clip = ClipData.newRawUri("", Uri.fromFile(file));
            else clip.addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        Intent chooser = shadowOf(rig).getNextStartedActivityForResult().intent;
        // The activity started last for a result is the chooser; the intent it wraps must allow
        // picking several images.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(clip);
        if (withData) picked.setData(clip.getItemAt(0).getUri());
        // With no sizes the result is RESULT_CANCELED, with an empty intent whose clip is null.
        shadowOf(rig).receiveResult(chooser, sizes.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
        Ui.idle();
    }

    @Test
    public void slotsComeFromTheLayersAndAreAddedOrderedMovedMergedSwappedAndDismantled() throws Exception {
        open();
        assertEquals(List.of("Layer 1", "Layer 2", "Layer 3"), slots());
        // All three layers are cropped when the editor first opens.
        assertEquals("Cropped 3 of 3 images", ShadowToast.getTextOfLatestToast());
        // Red, blue and green each show at the centre of their square.
        assertEquals("RBG", screen(-30, -30, 20, 20, -30, 20));
        assertEquals(R.id.llHelpSlotsMode, help());

        // The blue square turns by its selection's corner button.
        tap(20, 20);
        // The drag starts at the selection's top-right corner (40, 0) and ends at (40, 40). Around
        // the centre (20, 20), the offset turns from (20, -20) to (20, 20), a quarter turn, hence
        // 90 degrees.
        drag(40, 0, 40, 40);
        assertEquals(90f, surface.getSpineDataHolder().getSelectedSlot().getSelectedAttachment().getRotation(), 0.01);

        // The red square, moved onto the blue one, lies under it until brought to the front.
        tap(-30, -30);
        // The drag moves red by (40, 40), so its centre goes from (-30, -30) to (10, 10), inside
        // the blue square, which is drawn above it.
        drag(-30, -30, 10, 10);
        assertEquals("B-", screen(10, 10, -30, -30));
        // Bringing red to the front moves Layer 1 to the end of the slot list; the order of the
        // list is the drawing order.
        Ui.click(rig.findViewById(R.id.btnSlotToFront));
        assertEquals("R", at(10, 10));
        assertEquals(List.of("Layer 2", "Layer 3", "Layer 1"), slots());
        Ui.click(rig.findViewById(R.id.btnSlotToBack));
        assertEquals("B", at(10, 10));
        assertEquals(List.of("Layer 1", "Layer 2", "Layer 3"), slots());

        // Green dragged onto blue merges into its slot after a confirmation; the slot shows one image at a time.
        Ui.click(rig.findViewById(R.id.btnMergeSlots));
        drag(-30, 20, 30, 30);
        assertEquals("Merge these two images into one slot?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        // Layer 3 joins Layer 2's slot, which now holds two images.
        assertEquals(List.of("Layer 1", "Layer 2 x2"), slots());
        // The merged slot shows the green image, where green lay, and blue is hidden.
        assertEquals("G-", screen(-30, 20, 30, 30));
        Ui.click(rig.findViewById(R.id.btnSwapAttachment));
        // Swapping shows the slot's other image, the blue one.
        assertEquals("-B", screen(-30, 20, 30, 30));
        Ui.click(rig.findViewById(R.id.btnDismantleSlot));
        assertEquals("Split this slot into separate images?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(List.of("Layer 1", "Layer 2", "Layer 3"), slots());
        // Split again, both images show at once.
        assertEquals("GB", screen(-30, 20, 30, 30));

        // Images from the gallery: the hint only the first time.
        Ui.click(rig.findViewById(R.id.btnAddSlot));
        // The first add shows a hint, which "Got it" closes.
        Ui.click(Ui.withText(Ui.dialog().getWindow().getDecorView(), "Got it"));
        pick(4, 6);
        assertEquals(List.of("Layer 1", "Layer 2", "Layer 3", "slot 1", "slot 2"), slots());
        // The new slots keep the picked images' widths, 4 and 6.
        assertEquals(List.of(4, 6), List.of(rig.spine.getSlots().get(3).getAttachments().get(0).getWidth(), rig.spine.getSlots().get(4).getAttachments().get(0).getWidth()));
        Ui.click(rig.findViewById(R.id.btnAddSlot));
        // On the second add the hint is not shown again.
        assertNull(Ui.dialog());
        pick();
        // A cancelled pick adds nothing, so five slots remain.
        assertEquals(5, slots().size());
        Ui.click(rig.findViewById(R.id.btnAddSlot));
        // The first uri is also the result's data, yet only two slots are added, making seven.
        pick(true, 3, 5);
        assertEquals(7, slots().size());

        // Closed after a confirmation, the editor keeps the moves.
        Ui.click(rig.findViewById(R.id.btnClose));
        assertEquals("Save your work and leave the editor?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        Ui.leave(editor, info, false);
        // The stored values, rounded: slot 0 at x 0 and y 0, and slot 1, the blue Layer 2, turned
        // 90 degrees.
        assertEquals(List.of(0, 0, 90), ints((float) position(0).getDouble("x"), (float) position(0).getDouble("y"), (float) position(1).getDouble("rotation")));
    }

    private static List<Integer> ints(float... values) {
        List<Integer> ints = new ArrayList<>();
        // Math.round snaps values to whole numbers, so 89.996 becomes 90.
        for (float value : values) ints.add(Math.round(value));
        return ints;
    }

    private Bone selected() {
        return surface.getBonesContainer().getSelectedBone();
    }

    @Test
    public void bonesAreDrawnMovedAloneOrAsATreeDisabledSwappedAndDeleted() throws Exception {
        open();
        // Green merged into blue: the slot of two images shows the green one.
        Ui.click(rig.findViewById(R.id.btnMergeSlots));
        drag(-30, 20, 30, 30);
        Ui.answer(null, BUTTON_POSITIVE);
        // The next mode after slots is bones, which shows the bone tools.
        Ui.click(rig.findViewById(R.id.llNextMode));
        assertTrue(rig.findViewById(R.id.tbBoneTools).isShown());
        assertEquals(R.id.llHelpBonesMode, help());

        // The root, drawn from the green image, takes its slot; its child, drawn from the red one, the red one.
        drag(-30, 20, -30, -20);
        drag(-30, -30, -30, -70);
        Bone root = surface.getBonesContainer().getRoot();
        Bone child = root.getChildren().get(0);
        assertEquals("Layer 2", root.getSlotContainer().getSlot().getName());
        assertEquals("Layer 1", child.getSlotContainer().getSlot().getName());
        // A tap on empty space at (45, 60) clears the selection, so the next drag is refused with
        // a toast and the root keeps one child.
        tap(45, 60);
        assertNull(selected());
        drag(45, 60, 45, 40);
        assertEquals("Select a parent bone before drawing a new one.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, root.getChildren().size());

        // One bone moves alone; the tree moves with its images.
        Ui.click(rig.findViewById(R.id.btnMoveOneBone));
        // Only the root moves, from y 20 to y 30. The child stays at (-30, -30), and the images
        // stay in place: the probes still find green at y 15 and red at y -35.
        drag(-30, 20, -30, 30);
        assertEquals(List.of(-30, 30, -30, -30), ints(root.getAbsoluteX(), root.getAbsoluteY(), child.getAbsoluteX(), child.getAbsoluteY()));
        assertEquals("GR", screen(-35, 15, -35, -35));
        Ui.click(rig.findViewById(R.id.btnMoveBoneTree));
        // Moving the tree 10 to the right takes the child to x -20 and the images with it. The
        // probes at x -35 now find nothing, and those at x -15 find green and red.
        drag(-30, 30, -20, 30);
        assertEquals(List.of(-20, -30), ints(child.getAbsoluteX(), child.getAbsoluteY()));
        assertEquals("-G-R", screen(-35, 15, -15, 15, -35, -35, -15, -35));

        // The child's subtree hides; the root's slot swaps to its other image.
        tap(-20, -50);
        assertEquals(child, selected());
        Ui.click(rig.findViewById(R.id.btnDisableSubtree));
        // With the child's subtree disabled, red no longer shows.
        assertEquals("-", at(-15, -35));
        tap(-20, 10);
        assertEquals(root, selected());
        Ui.click(rig.findViewById(R.id.btnSwapAttachmentBones));
        // The root's slot swaps from green to blue, so (-15, 15) is empty and (30, 30) shows blue.
        assertEquals("-B", screen(-15, 15, 30, 30));

        // Deleting asks when the bone has children or an image.
        Ui.click(rig.findViewById(R.id.btnDeleteBone));
        assertEquals("This bone has 1 child bone, which will be deleted too. Delete?", message());
        // Answering no keeps the root and its child.
        Ui.answer(null, BUTTON_NEGATIVE);
        tap(-20, -50);
        Ui.click(rig.findViewById(R.id.btnDeleteBone));
        assertEquals("The image attached to this bone will be detached. Delete the bone?", message());
        // Deleting the child detaches red and moves the selection to the root.
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(root, selected());
        Ui.click(rig.findViewById(R.id.btnDrawBones));
        // A new bone drawn in empty space has neither an image nor children, so deleting it asks
        // nothing.
        drag(45, -60, 45, -40);
        Ui.click(rig.findViewById(R.id.btnDeleteBone));
        assertNull(Ui.alert());
        assertTrue(root.getChildren().isEmpty());

        leave();
        JSONObject bones = new JSONObject(rig.spine.getBonesJson());
        assertEquals(List.of(root.getId(), false), List.of(bones.getInt("id"), bones.has("children")));
        // Red's slot is detached and back on bone 0, while Layer 2's slot stays on the root.
        assertEquals(List.of(0, root.getId(), 0), List.of(rig.spine.getSlots().get(0).getBoneId(), rig.spine.getSlots().get(1).getBoneId(), 0));
    }

    @Test
    public void aBoneHeldThenLiftedWithoutAMoveJoinsItsParent() throws Exception {
        open();
        Ui.click(rig.findViewById(R.id.llNextMode));
        drag(-30, 20, -30, -20);
        Bone root = surface.getBonesContainer().getRoot();
        // The finger goes down at the root's end (-30, -20), is held, and is lifted at (-30, -60)
        // with no move event in between; this still draws a child.
        touch(MotionEvent.ACTION_DOWN, -30, -20);
        Thread.sleep(210);
        touch(MotionEvent.ACTION_UP, -30, -60);
        Bone child = root.getChildren().get(0);

        // Moved as a tree, the child goes along with its parent.
        Ui.click(rig.findViewById(R.id.btnMoveBoneTree));
        // Moving the tree 10 to the right takes the child's start from (-30, -20) to (-20, -20).
        drag(-30, 20, -20, 20);
        assertEquals(List.of(-20, -20), ints(child.getAbsoluteX(), child.getAbsoluteY()));
    }

    @Test
    @Config(qualifiers = "+land")
    public void inLandscapeTheLowerToolsMoveUpIntoTheTopBar() throws Exception {
        open();
        // In landscape the lower tools' content is placed inside the upper bar.
        assertEquals(rig.findViewById(R.id.llUpperAdditional), rig.findViewById(R.id.llDownContent).getParent());
    }

    private Spinner list() {
        return rig.findViewById(R.id.spnAnimations);
    }

    private List<String> animations() {
        List<String> names = new ArrayList<>();
        for (SpineAnimation animation : rig.spine.getAnimations()) names.add(animation.getName());
        // The last entry records the spinner's selected position, so one list checks both names
        // and selection.
        names.add("selected " + list().getSelectedItemPosition());
        return names;
    }

    /** Picks the item of the options of the animations list's row. */
    private void animationOption(int row, String item) {
        // The row's drop-down view is built from the spinner's adapter, and its options button
        // opens the popup; items are matched by title.
        Ui.click(list().getAdapter().getDropDownView(row, null, list()).findViewById(R.id.btnAnimOptions));
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        }
        Ui.idle();
    }

    private RecyclerView timeline() {
        return rig.findViewById(R.id.rvTimeline);
    }

    /** The timeline's marks at that cell: moves, scales, attachment swaps, disabled subtrees. */
    private String marks(int cell) {
        // The six marks, in order: moves, scales, vertical scales, attachment swaps, disabled
        // subtrees and vertical disabled subtrees. A visible mark gives its text, a hidden one
        // "-", so "1-1---" means a move and a scale.
        View item = timeline().findViewHolderForLayoutPosition(cell).itemView;
        StringBuilder marks = new StringBuilder();
        for (int id : new int[] {R.id.tvMarkMoves, R.id.tvMarkScales, R.id.tvMarkScalesVertical, R.id.tvMarkAttachmentSwaps,
                R.id.tvMarkDisabledSubtrees, R.id.tvMarkDisabledSubtreesVertical}) {
            TextView mark = item.findViewById(id);
            marks.append(mark.getVisibility() == View.VISIBLE ? mark.getText() : "-");
        }
        return marks.toString();
    }

    private String time() {
        return ((TextView) rig.findViewById(R.id.tvAnimationTime)).getText().toString();
    }

    /** A tap on the timeline's cell, then the scroll to it. */
    private void at(int cell) {
        Ui.click(timeline().findViewHolderForLayoutPosition(cell).itemView);
        // Two seconds of main-looper time let the timeline scroll to the tapped cell before the
        // time is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void animationsAreListedAndKeyedOnTheTimelineAndPlayed() throws Exception {
        open();
        Ui.click(rig.findViewById(R.id.btnMergeSlots));
        drag(-30, 20, 30, 30);
        Ui.answer(null, BUTTON_POSITIVE);
        // Animation needs a root bone and a bone with an image.
        Ui.click(rig.findViewById(R.id.llNextMode));
        // From bone mode with no bones, the next mode is refused.
        Ui.click(rig.findViewById(R.id.llNextMode));
        assertEquals("Draw at least one bone first.", ShadowToast.getTextOfLatestToast());
        // A bone drawn in empty space has no image, so animation mode is still refused.
        drag(45, -50, 45, -70);
        Ui.click(rig.findViewById(R.id.llNextMode));
        assertEquals("Attach an image to at least one bone first.", ShadowToast.getTextOfLatestToast());
        drag(-30, 20, -30, -20);
        Bone bone = selected();
        Ui.click(rig.findViewById(R.id.llNextMode));
        assertTrue(rig.getInAnimationMode());
        assertTrue(timeline().isShown());
        // Animation is the last mode, so the next-mode button is disabled.
        assertFalse(rig.findViewById(R.id.btnNextMode).isEnabled());
        assertEquals(R.id.llHelpAnimMode, help());

        // The list: "+" adds by name; rename, move, duplicate and delete from a row's options; one stays.
        animationOption(0, "Delete");
        assertNull(Ui.alert());
        // Selecting the position just after the only animation opens the naming dialog, and "Walk"
        // is added.
        list().setSelection(1);
        Ui.idle();
        Ui.answer("Walk", BUTTON_POSITIVE);
        assertEquals(List.of("Animation 1", "Walk", "selected 1"), animations());
        animationOption(1, "Rename");
        Ui.answer("Animation 1", BUTTON_POSITIVE);
        assertEquals("Name Animation 1 is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Run", BUTTON_POSITIVE);
        animationOption(1, "Move up");
        assertEquals(List.of("Run", "Animation 1", "selected 0"), animations());
        // Moving Run back down restores the order; duplicating it inserts "Run 2" right after it
        // and selects the copy.
        animationOption(0, "Move down");
        animationOption(1, "Duplicate");
        assertEquals("Duplicate this animation?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals(List.of("Animation 1", "Run", "Run 2", "selected 2"), animations());
        animationOption(0, "Delete");
        assertEquals("Delete animation \"Animation 1\"?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        // With "Animation 1" deleted, the selection follows "Run 2" to index 1.
        assertEquals(List.of("Run", "Run 2", "selected 1"), animations());

        // Keys at 1 s: the bone moved by its start, scaled by its end; the marks show them.
        at(4);
        assertEquals("1000ms", time());
        // The tap at (-30, 0), midway along the bone, selects it, and the drag moves it 10 to the
        // right.
        tap(-30, 0);
        drag(-30, 20, -20, 20);
        assertEquals("1-----", marks(4));
        Ui.click(rig.findViewById(R.id.btnScaleAnimationBones));
        // The bone now runs from (-20, 20) to (-20, -20), 40 long; dragging its end to y -60 makes
        // it 80 long, a scale of 2.
        drag(-20, -20, -20, -60);
        assertEquals(2f, bone.getTimelineScaleX(), 0.01);
        assertEquals("1-1---", marks(4));
        // With the scale tool chosen, clearing removes only the scale key; zeroing then keys the
        // scale back at 1.
        Ui.click(rig.findViewById(R.id.btnClearTimestamp));
        assertEquals("1-----", marks(4));
        Ui.click(rig.findViewById(R.id.btnZeroTimestamp));
        assertEquals("1-1---", marks(4));
        assertEquals(1f, bone.getTimelineScaleX(), 0.01);

        // At 2 s: the move repeated, the other image and the subtree hidden.
        timeline().scrollBy(4 * timeline().getChildAt(0).getWidth(), 0);
        Ui.idle();
        assertEquals("2000ms", time());
        Ui.click(rig.findViewById(R.id.btnMoveAnimationPose));
        // Repeating the key puts the bone back at x -20, the position keyed at 1000 ms.
        Ui.click(rig.findViewById(R.id.btnRepeatTimestamp));
        Ui.click(rig.findViewById(R.id.btnSwapAttachmentAnim));
        Ui.click(rig.findViewById(R.id.btnDisableSubtreeAnim));
        assertEquals("1--11-", marks(8));
        assertEquals(-20f, bone.getAbsoluteX(), 0.01);
        assertFalse(bone.getAbsoluteVisible());

        // Played, the time runs and the tools rest; stopped, the time is back.
        Ui.click(rig.findViewById(R.id.btnPlayAnim));
        assertFalse(timeline().isShown());
        assertFalse(rig.findViewById(R.id.btnClearTimestamp).isEnabled());
        // While it plays, the time leaves 2000; stopped, it must come back to 2000.
        waitFor(() -> surface.getAnimationDataHolder().getAnimationTime() != 2000);
        Ui.click(rig.findViewById(R.id.btnPlayAnim));
        waitFor(() -> surface.getAnimationDataHolder().getAnimationTime() == 2000);
        assertTrue(timeline().isShown());

        // The scale tool is chosen before leaving, so the reopened editor can be checked for it.
        Ui.click(rig.findViewById(R.id.btnScaleAnimationBones));
        leave();
        // The keys of "Run 2", index 1, for this bone.
        JSONObject keys = new JSONObject(rig.spine.getAnimations().get(1).getTimelinesJson()).getJSONObject("boneTimelines").getJSONObject("" + bone.getId());
        JSONObject moves = keys.getJSONObject("moveTimestamps");
        assertEquals(List.of(10L, 10L), List.of(Math.round(moves.getJSONObject("1000").getDouble("y")), Math.round(moves.getJSONObject("2000").getDouble("y"))));
        // At 2000 ms the attachment key selects image 1 and the visibility key hides the subtree.
        assertEquals(List.of("{\"2000\":1}", "{\"2000\":false}"), List.of(keys.getJSONObject("atchSelTimestamps").toString(), keys.getJSONObject("visibilityTimestamps").toString()));

        // Reopened: the animation mode, the animation, its keys and the tool are back.
        reopen();
        assertTrue(timeline().isShown());
        assertEquals(List.of("Run", "Run 2", "selected 1"), animations());
        assertEquals("1-1---", marks(4));
        // The tool chosen before leaving is checked again.
        assertTrue(((ToggleButton) rig.findViewById(R.id.btnScaleAnimationBones)).isChecked());
    }

    private JSONObject position(int slot) throws Exception {
        // The stored JSON of the slot's first attachment.
        return new JSONObject(rig.spine.getSlots().get(slot).getAttachments().get(0).getJsonData());
    }

    @Test
    public void leavingSavesTheSpinePreviewCameraModeAndToolsAndTheOptionsQuitCropAndResetIgnoredLayers() throws Exception {
        open();
        // The selected image's corner button deletes it; "never import" keeps its layer out.
        tap(-30, -30);
        // With red selected, pressing its corner at (-40, -40) asks to delete it, then asks
        // whether never to import it again.
        touch(MotionEvent.ACTION_DOWN, -40, -40);
        assertEquals("Delete this image?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals("Never import it again?", shadowOf(Ui.alert()).getTitle().toString());
        Ui.answer(null, BUTTON_POSITIVE);
        touch(MotionEvent.ACTION_UP, -40, -40);
        // Both answers are yes, so Layer 1 is gone.
        assertEquals(List.of("Layer 2", "Layer 3"), slots());

        Ui.click(rig.findViewById(R.id.btnMergeSlots));
        Ui.click(rig.findViewById(R.id.llNextMode));
        Ui.click(rig.findViewById(R.id.btnMoveBoneTree));
        // The draw matrix is saved here and compared value by value after reopening.
        float[] camera = new float[9];
        surface.getScaleHandler().getDrawMatrix().getValues(camera);
        leave();
        Bitmap preview = BitmapFactory.decodeFile(rig.spine.getPreviewReq().getFile(rig.getAssetRepo().getAssetsDir()).getPath());
        // The preview is saved at 1000 x 500, and the info screen shows the same bitmap.
        assertEquals(List.of(1000, 500), List.of(preview.getWidth(), preview.getHeight()));
        assertTrue(preview.sameAs(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) info.findViewById(R.id.ivSpine)).getDrawable()).getBitmap()));

        reopen();
        assertEquals(List.of("Layer 2", "Layer 3"), slots());
        assertTrue(rig.findViewById(R.id.tbBoneTools).isShown());
        assertTrue(((ToggleButton) rig.findViewById(R.id.btnMoveBoneTree)).isChecked());
        assertTrue(((ToggleButton) rig.findViewById(R.id.btnMergeSlots)).isChecked());
        float[] reopened = new float[9];
        surface.getScaleHandler().getDrawMatrix().getValues(reopened);
        assertEquals(java.util.Arrays.toString(camera), java.util.Arrays.toString(reopened));

        // Resetting the ignored layers lets Layer 1 come back on the next open.
        option(R.id.itemResetIgonredLayers);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        option(R.id.itemCropAll);
        assertEquals("Crop the empty borders of all images?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        settle();
        // Every image was already cropped when the editor opened, so none of the 2 changes.
        assertEquals("Cropped 0 of 2 images", ShadowToast.getTextOfLatestToast());

        // Quit without saving loses the move.
        Ui.click(rig.findViewById(R.id.llPrevMode));
        Ui.click(rig.findViewById(R.id.btnMoveAttachment));
        // Back in slots mode, blue is moved 10 on each axis before quitting.
        drag(20, 20, 30, 30);
        option(R.id.itemQuitWithoutSaving);
        assertEquals("All changes made since the editor was opened will be lost. Quit anyway?", message());
        Ui.answer(null, BUTTON_POSITIVE);
        assertTrue(rig.isFinishing());
        Ui.leave(editor, info, false);
        // Slot 0 is now blue's Layer 2, and its stored x is still 0, so the move was not saved.
        assertEquals(0.0, position(0).getDouble("x"), 0.01);

        // Reopened, the reset layer is imported again.
        reopen();
        // Reopened, Layer 1 is imported again and added after the other slots.
        assertEquals(List.of("Layer 2", "Layer 3", "Layer 1"), slots());
    }

    @Test
    public void theSlotsFollowTheDrawingsLayersEachTimeTheEditorOpens() throws Exception {
        open();
        leave();
        // Meanwhile the drawing: Layer 1 redrawn smaller, Layer 2 removed, a visible and a hidden layer added.
        AssetRepo assets = ((SpineInfoActivity) info).getAssetRepo();
        LayeredImage image = ((SpineInfoActivity) info).spine.getUncroppedImageReq();
        Layer first = image.getLayers().get(0);
        // The first layer's file is rewritten with an 8 px square, and its lastEdited is raised.
        // After reopening, its slot's image is 8 wide.
        try (FileOutputStream out = new FileOutputStream(first.getImageReq().getFile(assets.getAssetsDir()))) {
            square(10, 10, 8, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assets.transaction(repo -> {
            first.setLastEdited(first.getLastEdited() + 1);
            // The two new layers go at positions 3 and 4; removing index 1, Layer 2, then makes
            // the last one index 3, which is hidden.
            repo.addNewLayer(image, 100, 100, 3, square(60, 10, 10, Color.BLUE));
            return repo.addNewLayer(image, 100, 100, 4, square(60, 30, 10, Color.BLUE));
        });
        assets.removeLayer(image.getLayers().get(1));
        assets.transaction(repo -> {
            image.getLayers().get(3).setVisible(false);
            return null;
        });
        reopen();
        // Layer 2 is gone, Layer 3 stays, the visible new layer becomes "Layer 4", and the hidden
        // one gets no slot.
        assertEquals(List.of("Layer 1", "Layer 3", "Layer 4"), slots());
        assertEquals(8, rig.spine.getSlots().get(0).getAttachments().get(0).getWidth());
        // Red covers -40 to -32 now, so (-25, -25) is empty. Blue shows at (15, -35) from the
        // visible new layer. Nothing shows at (15, -15), where the hidden layer lies, or at (20,
        // 20), where Layer 2 was.
        assertEquals("R-B--", screen(-35, -35, -25, -25, 15, -35, 15, -15, 20, 20));
    }
}
