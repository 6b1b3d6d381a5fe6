/*
 * Robolectric tests drive the drawing editor through the app's own screens. Helpers start the app,
 * create a project, open a new background or animation at a given picture size, and hand the
 * drawing surface its fake surface. Each test then sends touches in picture coordinates and reads
 * pixels back from the selected layer's bitmap. The touch helpers map every point through the
 * surface's draw matrix and move the paused main looper on after each event, so the editor's
 * posted work runs between touches. The tests cover the tools, colours, undo and zoom, the layers
 * sheet, frames and playback, saving and export, settings that persist, bucket-fill tolerance and
 * the paid layer limit.
 */
package com.veltevio.animator.activity.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.BuyMeActivity;
import com.veltevio.animator.activity.SpinesMainActivityTest;
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity;
import com.veltevio.animator.adapters.LayerListAdapter;
import com.veltevio.animator.editors.drawUtils.CropDrawable;
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView;
import com.veltevio.animator.editors.drawingEditor.colorpicker.ColorButton;
import com.veltevio.animator.model.Animation;
import com.veltevio.animator.model.ImageFile;
import com.veltevio.animator.model.Layer;
import com.veltevio.animator.model.LayeredImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The drawing editor as a user draws in it: a new background's picture, touches on the surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingActivityTest {
    /** MainActivity -> a new project "P" -> its assets tab (ProjectActivity). */
    public static Activity newProject() throws Exception {
        // The new-project FAB opens a name dialog, which is answered with "P" and its positive
        // button; the project screen is the activity that the main screen then started.
        Activity main = AppStart.start("MainActivity");
        Ui.click(main.findViewById(R.id.fab));
        Ui.answer("P", DialogInterface.BUTTON_POSITIVE);
        return Ui.next(main).get();
    }

    /** Types the size into the shown picture size dialog and presses OK. */
    public static void size(String width, String height) {
        // The same shown alert is read twice, once for its fields and once for OK, so no other
        // dialog may open while the size is typed.
        View dialog = Ui.alert().getWindow().getDecorView();
        EditText w = Ui.firstOf(dialog, EditText.class);
        // The height field has no id to find it by; it is reached from the width field by
        // position: the fourth child of the width field's grandparent, then that row's second
        // child. Any change to the dialog layout's nesting or order breaks this lookup.
        w.setText(width);
        ((EditText) ((ViewGroup) ((ViewGroup) w.getParent().getParent()).getChildAt(3)).getChildAt(1)).setText(height);
        Ui.click(Ui.alert().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A new background of that size, drawn: assets tab -> background -> size dialog -> drawing editor. */
    public static DrawingActivity newBackgroundDrawing(Activity project, int width, int height) {
        Ui.click(project.findViewById(R.id.fabBackground));
        Activity background = Ui.next(project).get();
        Ui.click(background.findViewById(R.id.btnDrawNew));
        // The dialog takes typed text, so the ints become strings; for example 60 and 40 become
        // "60" and "40".
        size("" + width, "" + height);
        // The editor started from the background screen goes through ready, so the surface
        // callbacks have run before the caller sends any touch.
        return ready(Ui.next(background).get());
    }

    /** The window system gives the drawing surface its surface, as on a device. */
    public static DrawingActivity ready(Activity activity) {
        // The cast assumes that the caller passes the drawing editor; the surface is read straight
        // from its field.
        DrawingSurfaceView surface = ((DrawingActivity) activity).surfaceView;
        // Robolectric's shadow supplies a fake holder, whose callbacks are the ones the surface
        // view registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated before the size change below, the same
        // order Android uses for a real surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Format 0 is passed along with the view's current size, so the callbacks see the size
        // that layout already gave the surface.
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
        // Work that the callbacks posted to the main looper runs here, before the activity is
        // handed back.
        Ui.idle();
        return (DrawingActivity) activity;
    }

    /** One finger at picture point (x, y) on the surface; the frame clock moves on 16 ms. */
    public static void touch(DrawingSurfaceView surface, int action, float x, float y) {
        float[] point = {x, y};
        // The draw matrix turns picture coordinates into view coordinates, so tests name pixels of
        // the picture whatever the zoom or offset; if it scaled by 2 and moved by 10, picture
        // point (15, 5) would reach the view at (40, 20).
        surface.getDrawMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, even for moves, and meta state is 0; this short
        // form of obtain gives a single pointer.
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        surface.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch; the surface must not keep a reference to
        // it.
        event.recycle();
        // The paused main looper's clock moves on by 16 ms and runs whatever came due, so each
        // event arrives one frame after the one before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger drawn through the picture points x0, y0, x1, y1, ... */
    public static void drag(DrawingSurfaceView surface, float... xy) {
        // The array must hold x, y pairs, at least one pair; with an odd length the loop reads
        // xy[i + 1] past the end.
        touch(surface, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            float fromX = xy[i - 2], fromY = xy[i - 1];
            // Each segment is split into four moves at quarter steps; from (2, 6) to (28, 6) the
            // moves land at x = 8.5, 15, 21.5 and 28, so a drag through n points sends 4 (n - 1)
            // moves.
            for (int step = 1; step <= 4; step++) {
                touch(surface, MotionEvent.ACTION_MOVE, fromX + (xy[i] - fromX) * step / 4, fromY + (xy[i + 1] - fromY) * step / 4);
            }
        }
        // The finger lifts at the last point, so the stroke ends where the final move left it.
        touch(surface, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * A down and an up at the same picture point, 16 ms apart through touch, with no move in
     * between.
     */
    public static void tap(DrawingSurfaceView surface, float x, float y) {
        touch(surface, MotionEvent.ACTION_DOWN, x, y);
        touch(surface, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The selected layer is looked up at call time, so the frame and layer tests call this again
     * after the selection changes instead of keeping the old bitmap.
     */
    public static Bitmap layer(DrawingActivity drawing) {
        return drawing.surfaceView.getCurrentImageContainer().getSelectedLayerContainer().getBitmap();
    }

    /** Opens the tool's popup (a second tap on the chosen tool) and returns it. */
    static ViewGroup popup(DrawingActivity drawing, int tool) {
        Ui.click(drawing.findViewById(tool));
        // The first click only selects a tool that was not already chosen; the popup then needs a
        // second click. This way the helper works whether or not the tool was current.
        if (!drawing.findViewById(R.id.llToolPopup).isShown()) Ui.click(drawing.findViewById(tool));
        return drawing.findViewById(R.id.llToolPopup);
    }

    /**
     * Each popup row holds its SeekBar as the second child. The tests show sizes labelled progress
     * + 1 (29 shows "Size: 30", and 1 shows "Size: 2"), while opacity and tolerance are labelled
     * with the progress itself.
     */
    static void seek(ViewGroup popup, int index, int progress) {
        ((SeekBar) ((ViewGroup) popup.getChildAt(index)).getChildAt(1)).setProgress(progress);
    }

    /** A filled 6 x 6 square at (x, y), drawn with the filled brush. */
    public static void block(DrawingSurfaceView surface, float x, float y) {
        // The finger goes round the square's four corners; the filled brush fills the outline, so
        // block(2, 2) covers (2, 2) to (8, 8) and the tests read its middle, (5, 5).
        drag(surface, x, y, x + 6, y, x + 6, y + 6, x, y + 6);
    }

    static ViewGroup colorDialog(DrawingActivity drawing) {
        // The colour dialog opens from the colour button; its decor view is returned so that the
        // palette, the recent colours and the pipette button can be found by id.
        Ui.click(drawing.findViewById(R.id.btnColor));
        return (ViewGroup) Ui.dialog().getWindow().getDecorView();
    }

    static void option(DrawingActivity drawing, int item) {
        Ui.click(drawing.findViewById(R.id.btnOptions));
        // The options menu is a popup menu, so the item is run through Robolectric's latest shown
        // popup instead of a tap on its view.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        // Idling lets work that the menu item posted run before the test goes on.
        Ui.idle();
    }

    static Bitmap file(DrawingActivity drawing, ImageFile image) {
        // The image's file is resolved against the asset repo's assets directory; decodeFile
        // returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(image.getFile(drawing.getAssetRepo().getAssetsDir()).getPath());
    }

    static List<String> layerNames(DrawingActivity drawing) {
        List<String> names = new ArrayList<>();
        // Names keep the order in which the image container returns its layers, and a hidden layer
        // gets " (hidden)"; for example ["Sky", "Layer 2 (hidden)"].
        for (Layer layer : drawing.surfaceView.getCurrentImageContainer().getLayers()) names.add(layer.getName() + (layer.isVisible() ? "" : " (hidden)"));
        return names;
    }

    @Test
    public void brushFilledBrushEraserAndBucketFillDrawOnTheLayer() throws Exception {
        // The new background is 60 by 40, the same size as the blank bitmaps compared with sameAs
        // below.
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 60, 40);
        DrawingSurfaceView surface = drawing.surfaceView;
        Bitmap layer = layer(drawing);

        // Brush size 8: a quick finger with pressure draws thin, without pressure full width; then half opacity.
        ViewGroup brush = popup(drawing, R.id.btnBrush);
        // Progress 7 is size 8. Pressure starts on, as the settings test shows, so this first line
        // is drawn with pressure.
        seek(brush, 1, 7);
        drag(surface, 2, 6, 28, 6);
        // The first child of row 0 is the pressure toggle; the click turns pressure off for the
        // line at y = 18.
        Ui.click(((ViewGroup) brush.getChildAt(0)).getChildAt(0));
        drag(surface, 2, 18, 28, 18);
        // Opacity 50 on row 2; half of 255 is 127.5, so the check below allows 4 either way for
        // rounding.
        seek(brush, 2, 50);
        drag(surface, 2, 30, 28, 30);
        // Three pixels off the line at y = 6 are empty, so the pressure stroke is thinner. Without
        // pressure, 3 pixels off y = 18 are black and 5 pixels off are empty.
        assertEquals(0, layer.getPixel(15, 9));
        assertEquals(Color.BLACK, layer.getPixel(15, 21));
        assertEquals(0, layer.getPixel(15, 23));
        assertEquals(127, Color.alpha(layer.getPixel(15, 30)), 4);

        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        // A closed outline from (35, 5) to (55, 35) is filled by the filled brush, so its middle
        // (45, 20) turns black.
        drag(surface, 35, 5, 55, 5, 55, 35, 35, 35);
        assertEquals(Color.BLACK, layer.getPixel(45, 20));

        // Eraser size 1, then a square of size 3; Clear all, undone; a long press clears too.
        ViewGroup eraser = popup(drawing, R.id.btnEraser);
        // Progress 0 gives an eraser of size 1: the vertical line at x = 15 clears (15, 18), while
        // (17, 18), two pixels off, keeps the black of the unpressured line.
        seek(eraser, 0, 0);
        drag(surface, 15, 0, 15, 40);
        assertEquals(0, layer.getPixel(15, 18));
        assertEquals(Color.BLACK, layer.getPixel(17, 18));
        // Row 1's first child is the square-eraser toggle; then progress 2 sets size 3, and
        // erasing at x = 45 clears (42, 20) but not (40, 20) of the filled square.
        Ui.click(((ViewGroup) eraser.getChildAt(1)).getChildAt(0));
        seek(eraser, 0, 2);
        drag(surface, 45, 0, 45, 40);
        assertEquals(0, layer.getPixel(42, 20));
        assertEquals(Color.BLACK, layer.getPixel(40, 20));
        // A snapshot taken before Clear all, so that undo can be checked against it.
        Bitmap drawn = layer.copy(Bitmap.Config.ARGB_8888, false);
        // Row 2's first child is Clear all, which leaves the layer equal to a fresh, fully
        // transparent 60 by 40 bitmap.
        Ui.click(((ViewGroup) eraser.getChildAt(2)).getChildAt(0));
        assertTrue(layer.sameAs(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        Ui.click(drawing.findViewById(R.id.btnUndo));
        assertTrue(layer.sameAs(drawn));
        // A long press on the eraser button also clears the whole layer.
        Ui.longClick(drawing.findViewById(R.id.btnEraser));
        assertTrue(layer.sameAs(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));

        // Bucket fill inside an outline fills it alone; as background eraser it clears it again.
        Ui.click(drawing.findViewById(R.id.btnBrush));
        // The brush outline ends back at its start, (30, 5), so the shape is closed for the bucket
        // fill.
        drag(surface, 30, 5, 50, 5, 50, 35, 30, 35, 30, 5);
        ViewGroup bucket = popup(drawing, R.id.btnBucketFill);
        // Tapping inside the outline fills it with black while (10, 20), outside it, stays empty.
        tap(surface, 40, 20);
        assertEquals(Color.BLACK, layer.getPixel(40, 20));
        assertEquals(0, layer.getPixel(10, 20));
        // Row 0's first child turns on Erase background; the same tap then clears the inside,
        // while the outline at x = 30 still has some alpha.
        Ui.click(((ViewGroup) bucket.getChildAt(0)).getChildAt(0));
        tap(surface, 40, 20);
        assertEquals(0, layer.getPixel(40, 20));
        assertTrue(Color.alpha(layer.getPixel(30, 20)) > 0);
    }

    @Test
    public void coloursComeFromThePaletteTheRecentOnesACustomOneThePipetteAndTheMiniButton() throws Exception {
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 60, 40);
        DrawingSurfaceView surface = drawing.surfaceView;
        Bitmap layer = layer(drawing);
        ColorButton color = drawing.findViewById(R.id.btnColor);
        ColorButton mini = drawing.findViewById(R.id.btnColorMini);
        // The test expects this colour from the palette's tenth entry.
        int red = 0xFFFF4136;
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));

        // Choosing a palette entry closes the dialog at once, so no dialog is left open.
        Ui.click(((ViewGroup) colorDialog(drawing).findViewById(R.id.gdPalette)).getChildAt(9));
        assertNull(Ui.dialog());
        block(surface, 2, 2);
        assertEquals(red, layer.getPixel(5, 5));
        // After the palette pick, the mini button still shows black.
        assertEquals(Color.BLACK, mini.getColor());
        // Clicking the mini button makes its colour, black, the drawing colour, as the block at x
        // = 12 shows.
        Ui.click(mini);
        block(surface, 12, 2);
        assertEquals(Color.BLACK, layer.getPixel(15, 5));
        // Index 1 of the recent colours holds the red picked before black, so choosing it brings
        // red back.
        Ui.click(((ViewGroup) colorDialog(drawing).findViewById(R.id.gdLatestColors)).getChildAt(1));
        assertEquals(red, color.getColor());

        Ui.click(colorDialog(drawing).findViewById(R.id.btnCustom));
        // The custom colour sliders share the first SeekBar's parent; children 1 to 3 are set to
        // 0, 128 and 0, and 128 is 0x80, the byte seen in the middle of the expected 0xFF008000.
        ViewGroup sliders = (ViewGroup) Ui.firstOf(Ui.alert().getWindow().getDecorView(), SeekBar.class).getParent();
        ((SeekBar) sliders.getChildAt(1)).setProgress(0);
        ((SeekBar) sliders.getChildAt(2)).setProgress(128);
        ((SeekBar) sliders.getChildAt(3)).setProgress(0);
        Ui.click(Ui.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        block(surface, 22, 2);
        assertEquals(0xFF008000, layer.getPixel(25, 5));

        // The pipette takes the red from the picture, then the filled brush draws on with it.
        Ui.click(colorDialog(drawing).findViewById(R.id.btnPipette));
        tap(surface, 5, 5);
        assertEquals(red, color.getColor());
        block(surface, 32, 2);
        assertEquals(red, layer.getPixel(35, 5));
    }

    @Test
    public void undoAndRedoStepByStepOrAllAndPinchZoomWithItsLabelAndReset() throws Exception {
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 60, 40);
        DrawingSurfaceView surface = drawing.surfaceView;
        Bitmap layer = layer(drawing);
        View undo = drawing.findViewById(R.id.btnUndo), redo = drawing.findViewById(R.id.btnRedo);
        TextView scale = drawing.findViewById(R.id.tvScale);
        // The blank layer is copied before any stroke, so that undo-all can be compared with it;
        // undo starts disabled.
        Bitmap blank = layer.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(undo.isEnabled());
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        block(surface, 2, 2);
        Bitmap one = layer.copy(Bitmap.Config.ARGB_8888, false);
        block(surface, 12, 2);
        Bitmap two = layer.copy(Bitmap.Config.ARGB_8888, false);

        Ui.click(undo);
        assertTrue(layer.sameAs(one));
        assertTrue(redo.isEnabled());
        Ui.click(redo);
        assertTrue(layer.sameAs(two));
        // A long press on undo steps back through every stroke and disables undo; a long press on
        // redo replays them all and disables redo.
        Ui.longClick(undo);
        assertTrue(layer.sameAs(blank));
        assertFalse(undo.isEnabled());
        Ui.longClick(redo);
        assertTrue(layer.sameAs(two));
        assertFalse(redo.isEnabled());

        // Two fingers spread around the picture's middle: zoomed in, nothing drawn; a touch still lands on its picture point.
        assertEquals("11.50", scale.getText().toString());
        float[] middle = {30, 20};
        // The picture's middle, (30, 20), mapped to view coordinates, is where the two fingers
        // centre.
        surface.getDrawMatrix().mapPoints(middle);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0 and the second takes id 1, so the two fingers
        // are told apart.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // One finger down, the second finger down at pointer index 1, three moves, the second
        // finger up, then the last finger up; the index sits above ACTION_POINTER_INDEX_SHIFT in
        // the action.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Half the gap between the fingers, by event: 50, 50, 110, 170, 230, 230, 230, so the
            // fingers open from 100 to 460 view pixels apart and keep that width while they lift.
            float spread = 50 + 60 * Math.min(Math.max(i - 1, 0), 3);
            at[0].x = middle[0] - spread;
            at[1].x = middle[0] + spread;
            at[0].y = at[1].y = middle[1];
            at[0].pressure = at[1].pressure = at[0].size = at[1].size = 1;
            // Only the first down and the last up carry one pointer; every event in between
            // carries both.
            int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
            // Events go straight to the surface with times i * 16 and no looper idling, which
            // happens once afterwards; the remaining arguments are meta state, buttons, precisions
            // of 1 and zero device, edge, source and flags.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, i * 16, actions[i], pointers, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        Ui.idle();
        // The label now reads above 15, and the unchanged layer shows that the pinch drew nothing.
        assertTrue(Float.parseFloat(scale.getText().toString()) > 15);
        assertTrue(layer.sameAs(two));
        // touch maps through the new draw matrix, so the block still lands at (40, 20) to (46,
        // 26): (43, 23) is black and (38, 23) is empty.
        block(surface, 40, 20);
        assertEquals(Color.BLACK, layer.getPixel(43, 23));
        assertEquals(0, layer.getPixel(38, 23));
        Ui.longClick(scale);
        assertEquals("11.50", scale.getText().toString());
    }

    @Test
    public void theLayersSheetSelectsRenamesAddsRemovesDuplicatesHidesMovesAndMerges() throws Exception {
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 60, 40);
        DrawingSurfaceView surface = drawing.surfaceView;
        TextView current = drawing.findViewById(R.id.tvLayerName);
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        block(surface, 2, 2);
        // A long press on the arrows adds a layer below (after) or above (before) the current one.
        Ui.longClick(drawing.findViewById(R.id.btnLayerDown));
        block(surface, 12, 2);
        Ui.longClick(drawing.findViewById(R.id.btnLayerUp));
        assertEquals(List.of("Layer 1", "Layer 3", "Layer 2"), layerNames(drawing));
        assertEquals("Layer 3", current.getText().toString());
        // The first Up selects Layer 1; the second finds no layer beyond it and only shows the
        // toast.
        Ui.click(drawing.findViewById(R.id.btnLayerUp));
        Ui.click(drawing.findViewById(R.id.btnLayerUp));
        assertEquals("Layer 1", current.getText().toString());
        assertEquals("No more layers this way. Long click to add one.", ShadowToast.getTextOfLatestToast());

        // The first time the sheet opens with layers to merge, the hint shows; not again.
        Ui.click(drawing.findViewById(R.id.btnLayer));
        // The merge hint opens before the sheet the first time the sheet opens with more than one
        // layer; "Got it" dismisses it.
        View hint = Ui.dialog().getWindow().getDecorView();
        assertEquals("Drag a layer by its handle onto another one and hold it there to merge the two.", AppStart.texts(hint).get(0));
        Ui.click(Ui.withText(hint, "Got it"));
        LayerListAdapter sheet = drawing.layerBottomSheetHelper.getLayerListAdapter();
        RecyclerView rows = sheet.getRecyclerView();
        // Tapping a row selects its layer and closes the sheet; opening it again shows the same
        // dialog object, not a new one.
        Ui.click(rows.findViewHolderForLayoutPosition(2).itemView);
        assertEquals("Layer 2", current.getText().toString());
        assertFalse(sheet.getBottomSheetDialog().isShowing());
        Ui.click(drawing.findViewById(R.id.btnLayer));
        assertSame(sheet.getBottomSheetDialog(), Ui.dialog());

        // Tapping a row's name opens a rename dialog, answered with "Sky".
        Ui.click(row(rows, 0).findViewById(R.id.tvLayerName));
        Ui.answer("Sky", DialogInterface.BUTTON_POSITIVE);
        // Hiding Layer 2, which holds the block at x = 12, leaves the built image white at (15, 5)
        // instead of black.
        Ui.click(row(rows, 2).findViewById(R.id.btnVisible));
        assertEquals(List.of("Sky", "Layer 3", "Layer 2 (hidden)"), layerNames(drawing));
        assertEquals(Color.WHITE, surface.getCurrentImageContainer().getBuiltImage().getPixel(15, 5));
        Ui.click(row(rows, 2).findViewById(R.id.btnVisible));
        // The hidden layer is shown again first; duplicating Sky inserts "Sky 2" after it, and the
        // selected layer then holds Sky's block at (5, 5).
        Ui.click(row(rows, 0).findViewById(R.id.btnDuplicateLayer));
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Sky", "Sky 2", "Layer 3", "Layer 2"), layerNames(drawing));
        assertEquals(Color.BLACK, layer(drawing).getPixel(5, 5));
        // Removing row 2, Layer 3, needs the confirmation; three layers remain.
        Ui.click(row(rows, 2).findViewById(R.id.btnRemoveLayer));
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Sky", "Sky 2", "Layer 2"), layerNames(drawing));

        // A quick drag by the handle reorders; held over the next layer, a drag offers to merge.
        View first = row(rows, 0);
        View handle = first.findViewById(R.id.btnDrag);
        // The handle's centre in list coordinates is the row's position plus the handle's position
        // within the row plus half the handle's size.
        float x = first.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        rowTouch(rows, MotionEvent.ACTION_DOWN, x, y);
        // A move of 1.2 row heights down with no hold swaps the first two rows, so Sky 2 comes
        // first.
        rowTouch(rows, MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.2f);
        rowTouch(rows, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.2f);
        assertEquals(List.of("Sky 2", "Sky", "Layer 2"), layerNames(drawing));
        View third = row(rows, 2);
        // The third row's handle; the same x is kept because every row lays out the handle alike.
        y = third.getTop() + handle.getTop() + handle.getHeight() / 2f;
        rowTouch(rows, MotionEvent.ACTION_DOWN, x, y);
        // The finger stays over the row above, 20 px inside its lower part, for two moves of 100
        // ms each, long enough for the merge dialog, which is confirmed before the finger lifts.
        rowTouch(rows, MotionEvent.ACTION_MOVE, x, y - third.getHeight() + 20);
        rowTouch(rows, MotionEvent.ACTION_MOVE, x, y - third.getHeight() + 20);
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        rowTouch(rows, MotionEvent.ACTION_UP, x, y - third.getHeight() + 20);
        assertEquals(List.of("Sky 2", "Sky"), layerNames(drawing));
        // The remaining lower layer, index 1, holds both blocks after the merge.
        Bitmap merged = drawing.surfaceView.getCurrentImageContainer().getLayerContainers().get(1).getBitmap();
        assertEquals(Color.BLACK, merged.getPixel(5, 5));
        assertEquals(Color.BLACK, merged.getPixel(15, 5));

        // The last layer stays.
        Ui.click(row(rows, 1).findViewById(R.id.btnRemoveLayer));
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ui.click(row(rows, 0).findViewById(R.id.btnRemoveLayer));
        assertNull(Ui.alert());
        assertEquals(List.of("Sky 2"), layerNames(drawing));
    }

    static View row(RecyclerView rows, int position) {
        // findViewHolderForLayoutPosition returns null for a row that is not laid out, so the
        // position must be on screen.
        return rows.findViewHolderForLayoutPosition(position).itemView;
    }

    /** A finger on the layer list; the list is drawn after each move, as a frame would draw it, 100 ms later. */
    static void rowTouch(RecyclerView rows, int action, float x, float y) {
        // Down time 0 and event time now; after dispatch the looper clock moves on 100 ms so that
        // timed work in the list's touch handling comes due.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        rows.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A list with zero width or height would make createBitmap throw, so the sheet must
        // already be laid out.
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
        Ui.idle();
    }

    @Test
    public void framesAreAddedAsCopiesOrBlankBrowsedPlayedDeletedButNotTheLastAndTheirRateSet() throws Exception {
        Activity project = newProject();
        // An object's add-animation button leads through the same size dialog into the drawing
        // editor, here at 40 by 30.
        Ui.click(project.findViewById(R.id.fabObject));
        Activity object = Ui.next(project).get();
        Ui.click(object.findViewById(R.id.fabAddAnim));
        size("40", "30");
        DrawingActivity drawing = ready(Ui.next(object).get());
        DrawingSurfaceView surface = drawing.surfaceView;
        // The animation model is read from the surface's data handler, so frame counts and the
        // rate can be checked on it directly.
        Animation animation = surface.getDrawDataHandler().getAnimContainer().getAnimation();
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        block(surface, 2, 2);
        Ui.click(drawing.findViewById(R.id.btnAddFrame));
        // The positive answer adds a frame copied from the current one, which keeps the block; the
        // negative answer adds a blank frame.
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.BLACK, layer(drawing).getPixel(5, 5));
        Ui.click(drawing.findViewById(R.id.btnAddFrame));
        Ui.answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, layer(drawing).getPixel(5, 5));
        block(surface, 20, 20);
        // Three frames: the first, its copy, and the blank frame that now holds the block at (20,
        // 20).
        assertEquals(3, animation.getFrames().size());
        // Previous shows the copy, with only the first block; Next shows the third frame again
        // with its own block.
        Ui.click(drawing.findViewById(R.id.btnPrevFrame));
        assertEquals(Color.BLACK, layer(drawing).getPixel(5, 5));
        assertEquals(0, layer(drawing).getPixel(23, 23));
        Ui.click(drawing.findViewById(R.id.btnNextFrame));
        assertEquals(Color.BLACK, layer(drawing).getPixel(23, 23));

        // While it plays, touches draw nothing and no frame is deleted.
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
        assertTrue(surface.isAnimPlaying());
        // While playback runs, the block drawn at x = 30 leaves no pixel, and delete opens no
        // confirmation.
        block(surface, 30, 2);
        Ui.click(drawing.findViewById(R.id.btnDeleteFrame));
        assertNull(Ui.alert());
        assertEquals(0, layer(drawing).getPixel(33, 5));
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
        assertFalse(surface.isAnimPlaying());

        // Two confirmed deletes leave one frame; the third delete asks nothing, and the remaining
        // frame is the one with the block at (5, 5).
        Ui.click(drawing.findViewById(R.id.btnDeleteFrame));
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ui.click(drawing.findViewById(R.id.btnDeleteFrame));
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        Ui.click(drawing.findViewById(R.id.btnDeleteFrame));
        assertNull(Ui.alert());
        assertEquals(1, animation.getFrames().size());
        assertEquals(Color.BLACK, layer(drawing).getPixel(5, 5));

        Ui.click(drawing.findViewById(R.id.btnAnimSettings));
        View settings = Ui.dialog().getWindow().getDecorView();
        ((SeekBar) settings.findViewById(R.id.sbFps)).setProgress(0);
        assertEquals("0.5", ((TextView) settings.findViewById(R.id.tvFps)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.sbFps)).setProgress(12);
        assertEquals(12.0, animation.getFps(), 0);

        // Stopped and started again at once at half a frame a second, one playback thread is left
        // once the stopped one wakes.
        ((SeekBar) settings.findViewById(R.id.sbFps)).setProgress(0);
        Ui.click(settings.findViewById(R.id.btnClose));
        // Threads from the earlier playback in this test are noted first, so that only threads
        // started below are counted.
        Set<Thread> earlier = playbackThreads();
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
        // At 0.5 frames a second one frame lasts 2 s, so waiting 2.5 s of real time lets the
        // stopped thread wake and end.
        Thread.sleep(2500);
        Set<Thread> playing = playbackThreads();
        playing.removeAll(earlier);
        assertEquals(1, playing.size());
        // Playback is stopped so that its thread does not keep running after the test.
        Ui.click(drawing.findViewById(R.id.btnPlayAnim));
    }

    private static Set<Thread> playbackThreads() {
        // Every live thread is kept whose stack holds a frame of a class named with
        // DrawingSurfaceView's name followed by "$startAnim"; ended threads are not returned by
        // getAllStackTraces.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith(DrawingSurfaceView.class.getName() + "$startAnim")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void theLayerPreviewFitsTheCropIntoItsBoundsWhereverTheyStart() {
        // The drawable is tested alone: a 10 by 10 red bitmap, cropped in full, drawn into bounds
        // from (20, 20) to (40, 40) on a 50 by 50 canvas.
        CropDrawable preview = new CropDrawable();
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        preview.setBitmap(red);
        preview.setCropRect(new Rect(0, 0, 10, 10));
        preview.setBounds(20, 20, 40, 40);
        Bitmap shown = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // Pixels inside the bounds are red at both corners, and (10, 10), outside them, stays
        // transparent.
        assertEquals(List.of(Color.RED, Color.RED, 0), List.of(shown.getPixel(21, 21), shown.getPixel(38, 38), shown.getPixel(10, 10)));
    }

    @Test
    public void theOptionsSaveExportShiftQuitWithoutSavingAndTurnTheLayersIntoASpine() throws Exception {
        Activity project = newProject();
        Ui.click(project.findViewById(R.id.fabBackground));
        // The controllers are kept so that the test can later leave the editor and the background
        // screen by hand.
        ActivityController<? extends Activity> backgroundScreen = Ui.next(project);
        Activity background = backgroundScreen.get();
        Ui.click(background.findViewById(R.id.btnDrawNew));
        size("40", "30");
        ActivityController<? extends Activity> editor = Ui.next(background);
        DrawingActivity drawing = ready(editor.get());
        DrawingSurfaceView surface = drawing.surfaceView;
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        block(surface, 2, 2);
        // A second layer is added after the first, so the two blocks end up on different layers.
        Ui.longClick(drawing.findViewById(R.id.btnLayerDown));
        block(surface, 12, 2);

        // Saved: each layer's PNG holds its own drawing, the built image both over the white background.
        option(drawing, R.id.itemSave);
        // After saving, each layer and the built image are read back from their files in the
        // assets directory.
        LayeredImage image = surface.getCurrentImageContainer().getLayeredImage();
        Bitmap first = file(drawing, image.getLayers().get(0).getImageReq());
        Bitmap second = file(drawing, image.getLayers().get(1).getImageReq());
        Bitmap built = file(drawing, image.getBuiltImageReq());
        // Layer 1's file holds only the block at (5, 5) and layer 2's only the block at (15, 5);
        // the built image has both over white.
        assertEquals(List.of(Color.BLACK, 0, 0, Color.BLACK), List.of(first.getPixel(5, 5), first.getPixel(15, 5), second.getPixel(5, 5), second.getPixel(15, 5)));
        assertEquals(List.of(Color.BLACK, Color.BLACK, Color.WHITE), List.of(built.getPixel(5, 5), built.getPixel(15, 5), built.getPixel(30, 20)));

        option(drawing, R.id.itemSaveToGallery);
        View export = Ui.dialog().getWindow().getDecorView();
        // The export writes image.png to the public Downloads directory, equal to the saved built
        // image.
        Ui.click(export.findViewById(R.id.btnSaveToDownloads));
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "image.png");
        assertTrue(BitmapFactory.decodeFile(downloaded.getPath()).sameAs(built));

        // Shifting the layer: Back cancels it, Submit moves the layer by the drag.
        option(drawing, R.id.itemShiftImage);
        assertTrue(drawing.findViewById(R.id.flSubmitCancel).isShown());
        // In shift mode a drag moves the layer; Back cancels the move without closing the editor.
        drag(surface, 10, 10, 15, 13);
        Ui.back(drawing);
        assertFalse(drawing.isFinishing());
        assertEquals(Color.BLACK, layer(drawing).getPixel(15, 5));
        option(drawing, R.id.itemShiftImage);
        drag(surface, 10, 10, 15, 13);
        Ui.click(drawing.findViewById(R.id.btnSubmitTool));
        // Submit applies the drag of (5, 3), so the block's pixel at (15, 5) moves to (20, 8) and
        // the submit bar hides.
        assertEquals(List.of(0, Color.BLACK), List.of(layer(drawing).getPixel(15, 5), layer(drawing).getPixel(20, 8)));
        assertFalse(drawing.findViewById(R.id.flSubmitCancel).isShown());

        // Quit without saving: the background shows, and the editor reopens with, the saved picture.
        block(surface, 30, 20);
        // Leaving without saving drops both the new block and the shift: the background screen
        // shows the saved built image.
        option(drawing, R.id.itemNotSave);
        assertTrue(drawing.isFinishing());
        Ui.leave(editor, background, false);
        ImageView shown = background.findViewById(R.id.ivAsset);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(built));
        Ui.click(shown);
        editor = Ui.next(background);
        drawing = ready(editor.get());
        // The reopened editor selects Layer 2, and its bitmap equals the file saved before the
        // shift.
        assertEquals("Layer 2", ((TextView) drawing.findViewById(R.id.tvLayerName)).getText().toString());
        assertTrue(layer(drawing).sameAs(second));

        // The layers become a new spine, which opens in the rig editor; the project lists it.
        option(drawing, R.id.itemExportLayersToSpine);
        // Confirming the spine export opens the rig editor with a spine named "bg1" that has two
        // slots, one for each layer here.
        Ui.answer(null, DialogInterface.BUTTON_POSITIVE);
        SpineEditorActivity rig = (SpineEditorActivity) Ui.next(drawing).get();
        assertEquals("bg1", rig.spine.getName());
        assertEquals(2, rig.spine.getSlots().size());
        // Going back through the editor and the background screen reaches the project, whose
        // spines list shows "bg1".
        Ui.leave(editor, background, false);
        Ui.leave(backgroundScreen, project, false);
        assertEquals(List.of("bg1"), AppStart.texts(project.findViewById(R.id.rvSpines)));
    }

    /** The texts of the four tools' popups, a checked option marked "(on)". */
    static List<String> settings(DrawingActivity drawing) {
        List<String> texts = new ArrayList<>();
        // The popups are read in this tool order, so the expected lists below follow it.
        for (int tool : new int[]{R.id.btnBrush, R.id.btnFilledBrush, R.id.btnBucketFill, R.id.btnEraser}) texts(popup(drawing, tool), texts);
        return texts;
    }

    static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An underlined label marks an option that is on, shown as " (on)".
            texts.add(text.getText() + ((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0 ? " (on)" : ""));
        }
        // The walk is depth first in child order, so labels come in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void brushSettingsSurviveLeavingAndReopeningTheDrawing() throws Exception {
        Activity project = newProject();
        Ui.click(project.findViewById(R.id.fabBackground));
        Activity background = Ui.next(project).get();
        Ui.click(background.findViewById(R.id.btnDrawNew));
        size("40", "30");
        ActivityController<? extends Activity> editor = Ui.next(background);
        DrawingActivity drawing = ready(editor.get());
        // The defaults: pressure on, brush size 10, opacity 100 for each tool that has one, bucket
        // tolerance 10, eraser size 4.
        assertEquals(List.of("Pressure (on)", "Size: 10", "Opacity: 100", "Opacity: 100", "Erase background", "Opacity: 100", "Tolerance: 10",
                "Size: 4", "Square eraser", "Clear all"), settings(drawing));
        ViewGroup brush = popup(drawing, R.id.btnBrush);
        // Each toggle click flips its option: pressure goes off, and Erase background and Square
        // eraser go on.
        Ui.click(((ViewGroup) brush.getChildAt(0)).getChildAt(0));
        seek(brush, 1, 29);
        seek(brush, 2, 40);
        seek(popup(drawing, R.id.btnFilledBrush), 0, 60);
        ViewGroup bucket = popup(drawing, R.id.btnBucketFill);
        Ui.click(((ViewGroup) bucket.getChildAt(0)).getChildAt(0));
        seek(bucket, 1, 80);
        seek(bucket, 2, 55);
        ViewGroup eraser = popup(drawing, R.id.btnEraser);
        seek(eraser, 0, 1);
        Ui.click(((ViewGroup) eraser.getChildAt(1)).getChildAt(0));
        // The editor is left, and the background screen's picture reopens it, so the values below
        // come from the reopened editor.
        Ui.leave(editor, background, true);

        Ui.click(background.findViewById(R.id.ivAsset));
        drawing = ready(Ui.next(background).get());
        assertEquals(List.of("Pressure", "Size: 30", "Opacity: 40", "Opacity: 60", "Erase background (on)", "Opacity: 80", "Tolerance: 55",
                "Size: 2", "Square eraser (on)", "Clear all"), settings(drawing));
    }

    @Test
    public void bucketFillStopsAtTheTolerance() throws Exception {
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 40, 30);
        DrawingSurfaceView surface = drawing.surfaceView;
        Bitmap layer = layer(drawing);
        // The layer at 90 % black, its right part drawn over at 100 %: 26 apart in alpha.
        seek(popup(drawing, R.id.btnBucketFill), 1, 90);
        tap(surface, 5, 5);
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        // The filled-brush square reaches past the picture's edges, so everything from x = 20
        // rightward is covered fully.
        drag(surface, 20, -5, 45, -5, 45, 35, 20, 35);
        // The mini button switches the colour; the fill below turns pixels white.
        Ui.click(drawing.findViewById(R.id.btnColorMini));
        ViewGroup bucket = popup(drawing, R.id.btnBucketFill);
        seek(bucket, 1, 100);
        seek(bucket, 2, 5);
        // At tolerance 5 the white fill from (5, 15) stops before the right part, which stays
        // black.
        tap(surface, 5, 15);
        assertEquals(List.of(Color.WHITE, Color.BLACK), List.of(layer.getPixel(5, 15), layer.getPixel(30, 15)));
        Ui.click(drawing.findViewById(R.id.btnUndo));
        // After undo, tolerance 20 lets the same fill cross into the right part too.
        seek(popup(drawing, R.id.btnBucketFill), 2, 20);
        tap(surface, 5, 15);
        assertEquals(List.of(Color.WHITE, Color.WHITE), List.of(layer.getPixel(5, 15), layer.getPixel(30, 15)));
    }

    @Test
    public void anImageKeepsToEightLayersUntilTheLayersAreBought() throws Exception {
        DrawingActivity drawing = newBackgroundDrawing(newProject(), 40, 30);
        // The image starts with one layer, so only seven of the eight long presses add one; the
        // eighth shows the upgrade toast.
        for (int i = 0; i < 8; i++) Ui.longClick(drawing.findViewById(R.id.btnLayerDown));
        assertEquals(8, layerNames(drawing).size());
        assertEquals("Upgrade to add more layers.", ShadowToast.getTextOfLatestToast());
        Ui.click(drawing.findViewById(R.id.btnLayer));
        Ui.click(Ui.withText(Ui.dialog().getWindow().getDecorView(), "Got it"));
        View sheet = drawing.layerBottomSheetHelper.getRootView();
        // At the limit the sheet hides its add button and shows the unlock button instead, and
        // duplicating is refused with a toast.
        assertFalse(sheet.findViewById(R.id.btnAddLayer).isShown());
        assertTrue(sheet.findViewById(R.id.btnUnlockLayers).isShown());
        Ui.click(row(drawing.layerBottomSheetHelper.getLayerListAdapter().getRecyclerView(), 0).findViewById(R.id.btnDuplicateLayer));
        assertEquals("The free layer limit is reached.", ShadowToast.getTextOfLatestToast());
        assertEquals(8, layerNames(drawing).size());

        // Unlock: the full version screen; the layers bought there, the sheet adds a ninth.
        Ui.click(sheet.findViewById(R.id.btnUnlockLayers));
        ActivityController<? extends Activity> buyMe = Ui.next(drawing);
        assertTrue(buyMe.get() instanceof BuyMeActivity);
        // The purchase state is PURCHASED only around the click on the row, so the unlock seen
        // afterwards comes from what the app recorded during that click.
        BillingClient.setPurchaseStateForTest("unlock_layers", Purchase.PurchaseState.PURCHASED);
        Ui.click(SpinesMainActivityTest.row(buyMe.get().findViewById(R.id.rvPurchases), "Unlock layers"));
        BillingClient.setPurchaseStateForTest("unlock_layers", Purchase.PurchaseState.UNSPECIFIED_STATE);
        Ui.leave(buyMe, drawing, true);
        // Back in the editor, the sheet drops the unlock button and its add button adds a ninth
        // layer.
        assertFalse(sheet.findViewById(R.id.btnUnlockLayers).isShown());
        Ui.click(sheet.findViewById(R.id.btnAddLayer));
        assertEquals(9, layerNames(drawing).size());
    }
}
