/*
 * Robolectric tests of the background screen reached from a new project. One test takes a new
 * background through the size dialog, a gallery pick, the drawing editor, a rename and back into
 * the project's list. The other rotates freshly opened background and object screens and checks
 * that each still holds a single asset. Both start from DrawingActivityTest.newProject and move
 * between screens with the Ui helpers, each step acting on the activity the previous step started.
 * The Gallery shadow from ObjectActivityTest is installed so that a picked file is decoded into
 * the picture the editor opens with.
 */
package com.veltevio.animator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.drawing.DrawingActivity;
import com.veltevio.animator.activity.drawing.DrawingActivityTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives bitmaps real pixels for the getPixel checks, and the qualifiers fix
 * one screen size and density for every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ObjectActivityTest.Gallery.class)
public class BackgroundActivityTest {
    @Test
    public void aNewBackgroundFromTheGalleryIsDrawnShownRenamedAndListed() throws Exception {
        Activity project = DrawingActivityTest.newProject();
        // An object is created and its screen left first, so the project already uses the name
        // obj1 that the rename below collides with.
        Ui.click(project.findViewById(R.id.fabObject));
        Ui.leave(Ui.next(project), project, true);
        Ui.click(project.findViewById(R.id.fabBackground));
        // The controller is kept because the final leave needs it, while background is the live
        // activity inside it.
        ActivityController<? extends Activity> backgroundScreen = Ui.next(project);
        BackgroundActivity background = (BackgroundActivity) backgroundScreen.get();
        ImageView image = background.findViewById(R.id.ivAsset);
        // Before anything is drawn the image view is hidden and the draw-new button is shown; both
        // flip once the editor returns.
        assertFalse(image.isShown());

        // A preset fills in the size, an empty field keeps the dialog open; the gallery's picture gives the size instead.
        Ui.click(background.findViewById(R.id.btnDrawNew));
        View dialog = Ui.alert().getWindow().getDecorView();
        // Choosing spinner entry 5 must fill both size fields, which the next asserts read back as
        // 900 and 300.
        Ui.firstOf(dialog, Spinner.class).setSelection(5);
        // The spinner's selection callback is posted to the main looper, so it has to run before
        // the fields are read.
        Ui.idle();
        assertNotNull(Ui.withText(dialog, "900"));
        assertNotNull(Ui.withText(dialog, "300"));
        // An empty first field next to 300 must be refused: the dialog stays up and no editor
        // activity is started.
        DrawingActivityTest.size("", "300");
        assertTrue(Ui.alert().isShowing());
        assertNull(shadowOf(background).peekNextStartedActivity());
        Ui.click(Ui.withText(Ui.alert().getWindow().getDecorView(), "Load image from gallery"));
        // A 30 x 20 blue picture answers the gallery request. The dialog closes and the editor
        // opens at the picture's width of 30 instead of the preset.
        ObjectActivityTest.pick(background, 30, 20, Color.BLUE);
        assertNull(Ui.alert());
        ActivityController<? extends Activity> editor = Ui.next(background);
        DrawingActivity drawing = DrawingActivityTest.ready(editor.get());
        assertEquals(30, drawing.surfaceView.getPictureWidth());
        // Painting with the filled brush leaves black at (5, 5), while (20, 15) keeps the
        // gallery's blue; both are checked after returning.
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        DrawingActivityTest.block(drawing.surfaceView, 2, 2);
        Ui.leave(editor, background, true);

        // Back from the editor the picture shows as drawn.
        assertTrue(image.isShown());
        assertFalse(background.findViewById(R.id.btnDrawNew).isShown());
        // The cast expects the shown drawable to be a BitmapDrawable and fails the test otherwise.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.BLACK, shown.getPixel(5, 5));
        assertEquals(Color.BLUE, shown.getPixel(20, 15));

        Ui.click(background.findViewById(R.id.tvName));
        // obj1 is refused with a toast because the object created at the start already holds that
        // name.
        Ui.answer("obj1", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name obj1 is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Sky", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sky", ((TextView) background.findViewById(R.id.tvName)).getText().toString());

        Ui.leave(backgroundScreen, project, false);
        // Leaving with the new name shows it in the project's background list, proving the rename
        // reached the stored asset.
        assertEquals(List.of("Sky"), AppStart.texts(project.findViewById(R.id.rvBackgrounds)));
    }

    @Test
    public void aNewAssetsScreenRecreatedByARotationKeepsItsOneAsset() throws Exception {
        Activity project = DrawingActivityTest.newProject();
        Ui.click(project.findViewById(R.id.fabBackground));
        ActivityController<? extends Activity> backgroundScreen = Ui.next(project);
        // Only the orientation differs in the configuration applied here.
        backgroundScreen.configurationChange(rotated(backgroundScreen.get()));
        // get() is read again after the change because the controller may now hold a new activity
        // instance, and the repo must still list exactly one background.
        assertEquals(1, ((BackgroundActivity) backgroundScreen.get()).getAssetRepo().getAllBackgrounds().size());
        Ui.leave(backgroundScreen, project, true);

        Ui.click(project.findViewById(R.id.fabObject));
        ActivityController<? extends Activity> objectScreen = Ui.next(project);
        // Rotating the object screen is checked the same way, in a project that now also holds one
        // background.
        objectScreen.configurationChange(rotated(objectScreen.get()));
        assertEquals(1, ((ObjectActivity) objectScreen.get()).getAssetRepo().getAllObjects().size());
    }

    /**
     * Copies the screen's current configuration, so the activity's own one is left untouched and
     * every other field is kept. Landscape becomes portrait and anything else becomes landscape,
     * so the result always differs from the current orientation.
     */
    private static Configuration rotated(Activity screen) {
        Configuration rotated = new Configuration(screen.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        return rotated;
    }
}
