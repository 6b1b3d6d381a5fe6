/*
 * Drives the export dialog under Robolectric on the launcher and checks the results of its
 * buttons. exportMine creates a spine object "Mine", starts the launcher, selects that row and
 * opens the pack export, returning the dialog's view. The save and share tests compare their
 * output with the bytes of temp.zip, which the export leaves in the repo's cache directory. The
 * image and video tests skip the launcher's selection and call the Kotlin dialog functions
 * directly.
 */
package com.veltevio.animator.dialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static com.veltevio.animator.activity.SpinesMainActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.MyApplication;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.SpinesMainActivity;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The export dialog, shown by the launcher's pack export and by an image export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExportFileDialogTest {
    /**
     * Set by exportMine or directly by a test; pack() reads through it, so it works only after
     * exportMine has run.
     */
    private SpinesMainActivity main;
    /**
     * The public Downloads folder that the save button writes to; one test fills it in advance and
     * another expects it to stay absent or empty.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    /** The launcher with spine "Mine" selected and the pack export's dialog shown. */
    private View exportMine() throws Exception {
        // The object is created and the repo closed before the activity starts, so "Mine" is
        // already stored when the launcher loads its list.
        ProjectRepo project = new ProjectRepo(MyApplication.Companion.get().getRepo(), "SPINE_PROJECT");
        new AssetRepo(project).createSpineObject("Mine", false);
        project.close();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        // Answers the dialog open after start-up with its negative button, so the next Ui.dialog()
        // returns the export dialog.
        Ui.answer(null, BUTTON_NEGATIVE);
        // The long click selects the row and shows the selection header, whose visibility the save
        // and cancel tests check afterwards.
        Ui.longClick(row(main.findViewById(R.id.rvSpines), "Mine"));
        Ui.click(main.findViewById(R.id.btnExportSelected));
        return Ui.dialog().getWindow().getDecorView();
    }

    /**
     * Expected pack contents; the saved file and the shared stream must match these bytes exactly.
     */
    private byte[] pack() throws Exception {
        return Files.readAllBytes(main.getRepo().getCacheDir().toPath().resolve("temp.zip"));
    }

    @Test
    public void savedToDownloadsUnderAFreeName() throws Exception {
        downloads.mkdirs();
        new File(downloads, "Mine.flampack").createNewFile();
        new File(downloads, "Mine(1).flampack").createNewFile();
        View dialog = exportMine();
        Ui.click(dialog.findViewById(R.id.btnSaveToDownloads));
        File saved = new File(downloads, "Mine(2).flampack");
        assertArrayEquals(pack(), Files.readAllBytes(saved.toPath()));
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.dialog());
        assertFalse(main.findViewById(R.id.llHeaderSelection).isShown());
    }

    @Test
    public void sharedUnderTheTypedNameThroughTheFileProvider() throws Exception {
        View dialog = exportMine();
        // The typed text replaces the default file name, so the shared file becomes Hero.flampack.
        Ui.firstOf(dialog, EditText.class).setText("Hero");
        Ui.click(dialog.findViewById(R.id.btnShare));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/flampack", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.veltevio.animator.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Hero.flampack"));
        // Reading through the content resolver shows the provider serves the same bytes that the
        // export wrote.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(pack(), in.readAllBytes());
        }
        assertNull(Ui.dialog());
    }

    @Test
    public void cancelSavesNothingAndKeepsTheSelection() throws Exception {
        View dialog = exportMine();
        Ui.click(dialog.findViewById(R.id.btnCancel));
        assertNull(Ui.dialog());
        // Passes when Downloads was never created or holds no files.
        assertFalse(downloads.exists() && downloads.list().length > 0);
        assertTrue(main.findViewById(R.id.llHeaderSelection).isShown());
    }

    @Test
    public void imageExportPreviewsTheImage() throws Exception {
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        File png = new File(main.getCacheDir(), "shot.png");
        // A 30 by 20 bitmap saved as PNG; a preview width of 30 shows it was decoded at full size.
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ExportFileDialogKt.showExportImageDialog(main, png, "shot");
        ImageView preview = Ui.dialog().getWindow().getDecorView().findViewById(R.id.ivPreview);
        assertTrue(preview.isShown());
        assertEquals(30, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoExportClosedBeforeItsPreviewShowsLeavesNothingBehind() throws Exception {
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        File mp4 = new File(main.getCacheDir(), "clip.mp4");
        // A single byte is not a playable video, so the preview never prepares by itself; the test
        // fires onPrepared by hand after idling.
        Files.write(mp4.toPath(), new byte[] {0});
        ExportFileDialogKt.showExportVideoDialog(main, mp4, "clip");
        View dialog = Ui.dialog().getWindow().getDecorView();
        Ui.idle();
        shadowOf((VideoView) dialog.findViewById(R.id.videoPreview)).getOnPreparedListener().onPrepared(new MediaPlayer());
        Ui.click(dialog.findViewById(R.id.btnCancel));
        // Lets delayed main-looper work run for 200 ms after the cancel, so any callback posted by
        // the preview has already fired before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(Ui.dialog());
    }
}
