/*
 * Follows one new spine from the launcher into its info screen: it is renamed, sent to rigging
 * with nothing drawn, drawn for the first time after a size dialog, and opened in the drawing
 * editor again. The preview ImageView is kept across these steps, so each check shows whether
 * coming back to the info screen refreshed it. The preview shows the spine_tutorial drawable until
 * a drawing is saved, and the saved preview file afterwards. Ui.next opens each child screen and
 * Ui.leave returns to the info screen.
 */
package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.drawing.DrawingActivity;
import com.veltevio.animator.activity.drawing.DrawingActivityTest;
import com.veltevio.animator.activity.drawing.DrawingSetup;
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity;
import com.veltevio.animator.model.spine.Spine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The spine's screen, opened from the launcher on a new spine: preview, name, drawing and rigging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpineInfoActivityTest {
    @Test
    public void newSpineIsRenamedDrawnAfterAskingTheSizeAndRiggedAndItsPreviewFollows() throws Exception {
        SpinesMainActivity main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        Ui.answer(null, BUTTON_NEGATIVE);
        // A spine named "Other" exists before the new one, so the rename below hits a taken name.
        main.getAssetRepo().createSpineObject("Other", false);
        Ui.click(main.findViewById(R.id.fabAddSpine));
        // Types the new spine's name into the name dialog; confirming opens the spine's info
        // screen.
        Ui.answer("Hero", BUTTON_POSITIVE);
        SpineInfoActivity info = (SpineInfoActivity) Ui.next(main).get();
        Spine spine = info.spine;
        ImageView preview = info.findViewById(R.id.ivSpine);
        // Nothing is drawn yet, so the preview comes from the spine_tutorial resource.
        assertEquals(R.drawable.spine_tutorial, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // A taken name is refused and the dialog stays.
        TextView name = info.findViewById(R.id.tvName);
        Ui.click(name);
        // The refused name leaves the dialog open, so the next answer goes into the same dialog.
        Ui.answer("Other", BUTTON_POSITIVE);
        assertEquals("Name Other is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Hero 2", BUTTON_POSITIVE);
        assertNull(Ui.alert());
        assertEquals("Hero 2", name.getText().toString());
        // Checks the stored spine too, not only the text on screen.
        assertEquals("Hero 2", info.getAssetRepo().findSpineById(spine.getId()).getName());

        // Nothing drawn yet: the rig editor has no image to put bones on.
        Ui.click(info.findViewById(R.id.llRigging));
        ActivityController<? extends Activity> rig = Ui.next(info);
        assertEquals(spine.getId(), ((SpineEditorActivity) rig.get()).spine.getId());
        // Next mode is refused with a toast, because the spine has no image yet.
        Ui.click(rig.get().findViewById(R.id.llNextMode));
        assertEquals("Import at least one image first.", ShadowToast.getTextOfLatestToast());
        Ui.leave(rig, info, true);
        // Returning from the rig editor leaves the preview on the placeholder resource.
        assertEquals(R.drawable.spine_tutorial, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // The first drawing asks the picture's size; the drawing editor opens on the spine's image.
        Ui.click(info.findViewById(R.id.llDrawing));
        // Answers width 60 and height 40 in the size dialog that the first drawing asks for;
        // getPictureWidth later returns the 60.
        DrawingActivityTest.size("60", "40");
        ActivityController<? extends Activity> editor = Ui.next(info);
        DrawingActivity drawing = DrawingActivityTest.ready(editor.get());
        DrawingSetup setup = drawing.getDrawingSetup();
        assertEquals(spine.getUncroppedImageReq().getId(), setup.getLayeredImageId());
        assertEquals(spine.getId(), setup.getSpineId());
        assertEquals(60, drawing.surfaceView.getPictureWidth());
        assertTrue(drawing.findViewById(R.id.tbSpine).isShown());
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        // Two filled blocks, at (2,2) and at (40,30), give the image content to save.
        DrawingActivityTest.block(drawing.surfaceView, 2, 2);
        DrawingActivityTest.block(drawing.surfaceView, 40, 30);
        Ui.leave(editor, info, true);
        // The preview file decoded from the assets dir must equal, pixel for pixel, the bitmap now
        // in the view, so the info screen reloaded it on return.
        Bitmap saved = BitmapFactory.decodeFile(spine.getPreviewReq().getFile(info.getAssetRepo().getAssetsDir()).getPath());
        assertTrue(saved.sameAs(((BitmapDrawable) preview.getDrawable()).getBitmap()));

        // Drawn once, the drawing opens straight away.
        Ui.click(info.findViewById(R.id.llDrawing));
        // No size dialog this time; the editor opens straight away on the saved 60-pixel-wide
        // picture.
        assertNull(Ui.alert());
        assertEquals(60, ((DrawingActivity) DrawingActivityTest.ready(Ui.next(info).get())).surfaceView.getPictureWidth());
    }
}
