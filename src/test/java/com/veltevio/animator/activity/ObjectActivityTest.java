/*
 * Robolectric tests of the object screen's animation list, plus helpers reused by other test
 * classes. A MediaStore shadow and pick answer a gallery request with a real PNG, and menu picks a
 * row's popup entry by title. The test adds animations three ways and opens one again. It then
 * renames, exports, turns into a spine and removes them through menu, checking rows, files on disk
 * and the intents started. Each editor is entered with Ui.next and left with Ui.leave, so control
 * always returns to the same ObjectActivity before the next step.
 */
package com.veltevio.animator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.drawing.DrawingActivity;
import com.veltevio.animator.activity.drawing.DrawingActivityTest;
import com.veltevio.animator.activity.drawing.DrawingSetup;
import com.veltevio.animator.model.Animation;
import com.veltevio.animator.repository.AssetRepo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ObjectActivityTest.Gallery.class)
public class ObjectActivityTest {
    /** Robolectric's MediaStore hands back a blank 100 x 100 picture; a device decodes the picked file. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // For a file that no longer exists, openInputStream throws FileNotFoundException; the
            // lost-picture case below takes this path. The stream is closed once decoding ends.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The gallery app answers the pick started last with a PNG of that size and colour. */
    public static void pick(Activity activity, int width, int height, int color) throws Exception {
        // The picture is ARGB_8888, filled with one colour and written as lossless PNG, so each
        // pixel reads back exactly as that colour. The file picked.png in the cache is overwritten
        // by every call.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Takes the last request started for a result; it is null if none was started, and the
        // next line then throws.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the work posted by the result handler finish before the caller checks its
        // effects.
        Ui.idle();
    }

    /**
     * Taps the row's options button and clicks every popup item whose title matches; if no title
     * matches, nothing happens and nothing fails.
     */
    static void menu(View row, String item) {
        Ui.click(row.findViewById(R.id.btnOptions));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem menuItem = popup.getMenu().getItem(i);
            if (menuItem.getTitle().toString().equals(item)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        }
        Ui.idle();
    }

    @Test
    public void animationsAreAddedDrawnRenamedExportedMadeIntoASpineAndRemoved() throws Exception {
        Activity project = DrawingActivityTest.newProject();
        Ui.click(project.findViewById(R.id.fabObject));
        ActivityController<? extends Activity> objectScreen = Ui.next(project);
        ObjectActivity object = (ObjectActivity) objectScreen.get();
        RecyclerView rows = object.findViewById(R.id.rvAnimations);

        // The first animation asks for the size, the next takes the object's, one from the gallery the picture's.
        Ui.click(object.findViewById(R.id.fabAddAnim));
        // Only the first animation shows the size dialog; 48 x 32 becomes the object's size for
        // the ones after it.
        DrawingActivityTest.size("48", "32");
        ActivityController<? extends Activity> editor = Ui.next(object);
        DrawingActivity drawing = DrawingActivityTest.ready(editor.get());
        assertTrue(drawing.findViewById(R.id.tbAnim).isShown());
        Ui.click(drawing.findViewById(R.id.btnFilledBrush));
        DrawingActivityTest.block(drawing.surfaceView, 2, 2);
        Ui.leave(editor, object, true);
        Ui.click(object.findViewById(R.id.fabAddAnim));
        editor = Ui.next(object);
        // The second animation opens with no dialog, at the object's height of 32.
        assertEquals(32, ((DrawingActivity) editor.get()).surfaceView.getPictureHeight());
        Ui.leave(editor, object, true);
        // A picked picture that can't be read (deleted meanwhile) opens no editor.
        Ui.click(object.findViewById(R.id.fabImportImage));
        ShadowActivity.IntentForResult lost = shadowOf(object).getNextStartedActivityForResult();
        // The result points at a file that was never written, so the import has nothing to read.
        shadowOf(object).receiveResult(lost.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(object.getCacheDir(), "gone.png"))));
        Ui.idle();
        // The chooser is still the next started intent and nothing follows it, which shows the
        // failed read started no editor.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(object).getNextStartedActivity().getAction());
        assertNull(shadowOf(object).peekNextStartedActivity());
        Ui.click(object.findViewById(R.id.fabImportImage));
        pick(object, 20, 10, Color.RED);
        editor = Ui.next(object);
        // Pixel (19, 9) is the bottom-right corner of a 20 x 10 picture, so the editor kept the
        // picked picture's full size.
        assertEquals(Color.RED, DrawingActivityTest.layer(DrawingActivityTest.ready(editor.get())).getPixel(19, 9));
        Ui.leave(editor, object, true);
        // Each row contributes its name and its Options text, in creation order obj1_anim1 to
        // obj1_anim3.
        assertEquals(List.of("obj1_anim1", "Options", "obj1_anim2", "Options", "obj1_anim3", "Options"), AppStart.texts(rows));

        // Opened again from its row, the first animation shows what was drawn.
        View first = rows.findViewHolderForLayoutPosition(0).itemView;
        Ui.click(first.findViewById(R.id.ivImage));
        editor = Ui.next(object);
        // The setup is kept because its animation id finds the animation after the rename, when
        // the old name no longer applies.
        DrawingSetup setup = ((DrawingActivity) editor.get()).getDrawingSetup();
        assertEquals(Color.BLACK, DrawingActivityTest.layer((DrawingActivity) editor.get()).getPixel(5, 5));
        Ui.leave(editor, object, true);

        menu(first, "Rename");
        Ui.answer("obj1_anim2", DialogInterface.BUTTON_POSITIVE);
        // The rename is refused while another animation holds the name, then accepted as Walk.
        assertEquals("Name obj1_anim2 is already used.", ShadowToast.getTextOfLatestToast());
        Ui.answer("Walk", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Walk", AppStart.texts(rows).get(0));

        AssetRepo assets = object.getAssetRepo();
        Animation walk = assets.findAnimById(setup.getAnimationId());
        menu(first, "Export sprite");
        Intent send = shadowOf(object).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The sprite file is read back from the assets folder: it has the drawn black pixel and
        // the 48 width chosen at creation.
        Bitmap sprite = BitmapFactory.decodeFile(walk.getSpriteImageReq().getFile(assets.getAssetsDir()).getPath());
        assertEquals(Color.BLACK, sprite.getPixel(5, 5));
        assertEquals(48, sprite.getWidth());

        menu(first, "Export gif");
        send = shadowOf(object).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The GIF is shared through the file provider URI of a cache file named after the
        // animation.
        assertEquals("content://com.veltevio.animator.fileprovider/cache/Walk.gif", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        Bitmap gif = BitmapFactory.decodeFile(new File(object.getCacheDir(), "Walk.gif").getPath());
        assertEquals(48, gif.getWidth());

        menu(first, "Spine from layers");
        Intent info = shadowOf(object).getNextStartedActivity();
        // The spine started from the layers takes the animation's name and is found by the assetId
        // extra.
        assertEquals("Walk", assets.findSpineById(info.getLongExtra("assetId", 0)).getName());

        menu(first, "Remove");
        // Removing the first row leaves two rows and two animations on the object.
        assertEquals(List.of("obj1_anim2", "Options", "obj1_anim3", "Options"), AppStart.texts(rows));
        assertEquals(2, object.getObj().getAnimations().size());

        // Renamed, an animation moves to its place by name, and its row still removes it.
        menu(rows.findViewHolderForLayoutPosition(0).itemView, "Rename");
        // obj1_anim2 becomes zoom, which sorts after obj1_anim3 and so moves to position 1.
        Ui.answer("zoom", DialogInterface.BUTTON_POSITIVE);
        assertEquals("zoom", ((TextView) rows.findViewHolderForLayoutPosition(1).itemView.findViewById(R.id.tvName)).getText().toString());
        // Removing from position 1 must remove zoom itself, leaving only obj1_anim3.
        menu(rows.findViewHolderForLayoutPosition(1).itemView, "Remove");
        assertEquals(List.of("obj1_anim3", "Options"), AppStart.texts(rows));

        // Back in the project the new object and the new spine are listed.
        Ui.leave(objectScreen, project, true);
        // The project screen lists the object and the spine made from Walk.
        assertEquals(List.of("obj1"), AppStart.texts(project.findViewById(R.id.rvObjects)));
        assertEquals(List.of("Walk"), AppStart.texts(project.findViewById(R.id.rvSpines)));
    }
}
