package com.veltevio.animator.export;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltevio.animator.activity.SpinesMainActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.madgag.gif.fmsware.GifDecoder;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.activity.SpinesMainActivity;
import com.veltevio.animator.model.spine.Spine;
import com.veltevio.animator.model.spine.SpineAnimation;
import com.veltevio.animator.preferences.PurchasePreferences;
import com.veltevio.animator.preferences.PurchaseType;
import io.realm.Realm;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rig editor's export: the GIF setup dialog, then a GIF or MP4 of the current animation in the export dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpineGifExportTest {
    private Activity editor;
    private Dialog setup;
    private View dialog;

    /**
     * The example "Ball" rigged as in the editor (its slot on a root bone, an animation "Roll" moving
     * the bone 100 to the right over 1 s, after the empty animations named), opened from the launcher
     * into the rig editor's animation mode, and the GIF setup dialog opened there.
     */
    private void openExportSettings(boolean gifsBought, String... empty) throws Exception {
        SpinesMainActivity main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        Ui.answer(null, BUTTON_NEGATIVE);
        Realm realm = main.getAssetRepo().getRealm();
        Spine ball = main.getAssetRepo().getExampleSpines().stream().filter(s -> s.getName().equals("Ball")).findFirst().get();
        realm.beginTransaction();
        ball.setBonesJson("{\"id\":1,\"x\":0,\"y\":0,\"rotation\":0,\"length\":50}");
        ball.getSlots().get(0).setBoneId(1);
        for (String name : empty) {
            SpineAnimation animation = SpineAnimation.Companion.init(realm);
            animation.setName(name);
            ball.getAnimations().add(animation);
        }
        SpineAnimation roll = SpineAnimation.Companion.init(realm);
        roll.setName("Roll");
        roll.setTimelinesJson("{\"boneTimelines\":{\"1\":{\"moveTimestamps\":{\"1000\":{\"x\":100,\"y\":0,\"rotation\":0}}}}}");
        ball.getAnimations().add(roll);
        realm.commitTransaction();
        Ui.click(row(main.findViewById(R.id.rvSpineExamples), "Ball"));
        Activity info = Ui.next(main).get();
        Ui.click(info.findViewById(R.id.llRigging));
        editor = Ui.next(info).get();
        Ui.click(editor.findViewById(R.id.llNextMode));
        Ui.click(editor.findViewById(R.id.llNextMode));
        // The GIF settings need the unlock_gifs purchase.
        new PurchasePreferences(editor).setPurchased(PurchaseType.UNLOCK_GIFS, gifsBought);
        openDialog();
    }

    private void openDialog() {
        Ui.click(editor.findViewById(R.id.btnExportGif));
        setup = Ui.dialog();
        dialog = setup.getWindow().getDecorView();
    }

    /** The settings row with this title. */
    private View setting(String title) {
        View view = Ui.withText(dialog, title);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** OK, then waits for the encoder and saves what the export dialog (titled so) offers to Downloads. */
    private File export(String heading, String file) throws Exception {
        Ui.click(dialog.findViewById(R.id.btnOk));
        for (int i = 0; i < 1200 && (Ui.dialog() == null || Ui.dialog().findViewById(R.id.btnSaveToDownloads) == null); i++) {
            Thread.sleep(100);
            Ui.idle();
        }
        View export = Ui.dialog().getWindow().getDecorView();
        assertEquals(heading, ((TextView) export.findViewById(R.id.tvHeading)).getText().toString());
        Ui.click(export.findViewById(R.id.btnSaveToDownloads));
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file);
    }

    /** Mean x of the pixels that test true in rows from..to of a picture of that width, or -1 if none. */
    private static double meanX(int width, int from, int to, IntBinaryOperator test) {
        long sum = 0, count = 0;
        for (int y = from; y < to; y++) {
            for (int x = 0; x < width; x++) {
                if (test.applyAsInt(x, y) != 0) {
                    sum += x;
                    count++;
                }
            }
        }
        return count == 0 ? -1 : (double) sum / count;
    }

    private static double ballX(BufferedImage frame) {
        return meanX(frame.getWidth(), 60, 230, (x, y) -> (frame.getRGB(x, y) & 0xff00) < 0x6000 && (frame.getRGB(x, y) & 0xff0000) > 0xb00000 ? 1 : 0);
    }

    /** Mean x of the signature's text in these rows: grey pixels, darker than the limit in each channel. */
    private static double textX(BufferedImage frame, int from, int to, int limit) {
        return meanX(frame.getWidth(), from, to, (x, y) -> {
            int r = frame.getRGB(x, y) >> 16 & 0xff, g = frame.getRGB(x, y) >> 8 & 0xff, b = frame.getRGB(x, y) & 0xff;
            return Math.max(r, Math.max(g, b)) < limit && Math.abs(r - g) < 24 && Math.abs(g - b) < 24 ? 1 : 0;
        });
    }

    private static GifDecoder decode(File gif) throws Exception {
        GifDecoder decoder = new GifDecoder();
        try (FileInputStream in = new FileInputStream(gif)) {
            assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
        }
        return decoder;
    }

    @Test
    public void gifOfTheAnimationWithTheDefaultSettingsAndSignature() throws Exception {
        openExportSettings(false, "Idle");
        Ui.click(dialog.findViewById(R.id.btnGifTab));
        // An animation with no keys gives nothing to export.
        Ui.click(dialog.findViewById(R.id.btnOk));
        assertEquals("The animation is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.dialog());
        // The current animation is exported, under the spine's and its name.
        ((Spinner) editor.findViewById(R.id.spnAnimations)).setSelection(1);
        Ui.idle();
        openDialog();
        GifDecoder gif = decode(export("Export GIF", "Ball - Roll.gif"));
        // Defaults: 450 px on the longer side (340 x 240 units), 14 fps, so 15 frames over 1 s, 70 ms apart, looping.
        assertEquals(15, gif.getFrameCount());
        assertEquals(449, gif.getFrameSize().width, 1);
        assertEquals(317, gif.getFrameSize().height, 1);
        assertEquals(70, gif.getDelay(0));
        assertEquals(0, gif.getLoopCount());
        // The ball follows its bone: frame i (at 71 i ms) has moved 0.1 unit a ms at 450 / 340 px a unit.
        for (int i = 0; i < 15; i++) assertEquals(7.1 * i * 450 / 340, ballX(gif.getFrame(i)) - ballX(gif.getFrame(0)), 3);
        // The signature is on by default, bottom right.
        assertTrue(textX(gif.getFrame(0), 235, 275, 0x50) > 250);
        assertEquals(-1, textX(gif.getFrame(0), 0, 40, 0xa0), 0);
    }

    @Test
    public void loopedVideoIsAnMp4OfFourPasses() throws Exception {
        openExportSettings(false);
        // Video is the default mode; its loop setting is free.
        assertTrue(((CompoundButton) dialog.findViewById(R.id.btnVideoTab)).isChecked());
        Ui.click(setting("Loop video"));
        File mp4 = export("Export video", "Ball.mp4");
        assertEquals("ftyp", new String(Files.readAllBytes(mp4.toPath()), 4, 4, "ISO-8859-1"));
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        double[] ballX = new double[60];
        int frames = 0;
        for (Picture frame; (frame = grab.getNativeFrame()) != null; frames++) {
            byte[] luma = frame.getPlaneData(0);
            int stride = frame.getPlaneWidth(0);
            // Even sizes for the video encoder: 449 x 317 rounded up.
            assertEquals(450, frame.getCroppedWidth());
            assertEquals(318, frame.getCroppedHeight());
            // The red ball's luma (about 107 of 255) against white; jcodec keeps samples shifted down by 128.
            ballX[frames] = meanX(450, 60, 230, (x, y) -> luma[y * stride + x] < 40 ? 1 : 0);
        }
        // 4 s at 14 fps: each pass runs the ball to the right, then the next starts again at the left.
        assertEquals(57, frames);
        for (int i = 0; i < frames; i++) assertEquals(0.1 * (71 * i % 1000) * 450 / 340, ballX[i] - ballX[0], 4);
    }

    @Test
    public void boughtSettingsAndSignatureScreenReachTheGif() throws Exception {
        openExportSettings(true);
        Ui.click(dialog.findViewById(R.id.btnGifTab));
        Ui.click(setting("High quality"));
        Ui.click(setting("Signature settings"));
        assertTrue(dialog.findViewById(R.id.llGifSignatureSetupTab).isShown());
        Ui.click(dialog.findViewById(R.id.rbTopLeft));
        Ui.click(setting("First line"));
        Ui.answer("Hello", BUTTON_POSITIVE);
        // A long press takes the other line's colour (grey).
        Ui.longClick(setting("First line colour"));
        // The live preview follows.
        LinearLayout preview = dialog.findViewById(R.id.llSignaturePreview);
        assertEquals(Gravity.LEFT | Gravity.TOP, preview.getGravity());
        TextView firstLine = dialog.findViewById(R.id.tvSignatureFirstLine);
        assertEquals("Hello", firstLine.getText().toString());
        assertEquals(0xff757575, firstLine.getCurrentTextColor());
        // Back leaves the signature screen, not the dialog.
        setup.onBackPressed();
        Ui.idle();
        assertTrue(dialog.findViewById(R.id.llGifSetupTab).isShown());
        GifDecoder gif = decode(export("Export GIF", "Ball.gif"));
        // High quality: 750 px, 18 fps, so 19 frames 55 ms apart (60 in GIF hundredths).
        assertEquals(749, gif.getFrameSize().width, 1);
        assertEquals(19, gif.getFrameCount());
        assertEquals(60, gif.getDelay(0));
        // "Hello" / "by me" top left, both grey now (no dark pixel), nothing at the bottom.
        BufferedImage first = gif.getFrame(0);
        assertEquals(90, textX(first, 0, 120, 0xa0), 60);
        assertEquals(-1, textX(first, 0, 120, 0x50), 0);
        assertEquals(-1, textX(first, 450, 528, 0xa0), 0);
    }
}
