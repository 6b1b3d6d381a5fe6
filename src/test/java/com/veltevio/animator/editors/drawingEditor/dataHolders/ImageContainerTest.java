/*
 * Checks undo and redo on a RestorableCanvas over a 32×32 background. A red stroke, a clear to
 * transparent and a blue stroke are drawn, and each undo or redo must give back the layer's exact
 * pixels. Fixed bitmap copies taken along the way serve as the reference. saveAll and
 * getUnsavedLayerContainers report whether the image still needs saving.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.veltevio.animator.MyApplication;
import com.veltevio.animator.model.Background;
import com.veltevio.animator.repository.AssetRepo;
import com.veltevio.animator.repository.ProjectRepo;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageContainerTest {

    private static PathAction stroke(int color, float y) {
        Path path = new Path();
        path.moveTo(2, y);
        path.lineTo(30, y);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(color);
        return new PathAction(path, paint);
    }

    @Test
    public void undoAndRedoRestoreTheExactPixelsAndEveryStepLeavesTheImageUnsaved() {
        AssetRepo assets = new AssetRepo(new ProjectRepo(MyApplication.Companion.get().getRepo(), "undo"));
        Background bg = assets.createBackground();
        // The layered image is given its size inside a repository transaction before the
        // ImageContainer is built on it.
        assets.transaction(a -> {
            a.initLayeredImage(bg.getImageReq(), 32, 32, null, null);
            return Unit.INSTANCE;
        });
        ImageContainer image = new ImageContainer(bg.getImageReq(), Color.WHITE, assets);
        RestorableCanvas canvas = image.getRestorableCanvas();
        Bitmap layer = canvas.getMainBitmap();
        // The layer bitmap is changed in place by every action, so each reference state has to be
        // a separate copy.
        Bitmap initial = layer.copy(Bitmap.Config.ARGB_8888, false);
        // saveAll returns 0 on the untouched image and 2 once a stroke is drawn. The save after
        // the red stroke marks one action as the saved depth.
        assertEquals(0, image.saveAll());

        canvas.performAction(stroke(Color.RED, 8));
        Bitmap afterRed = layer.copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(2, image.saveAll());
        // Clearing to transparent means that undoing the blue stroke leaves an all-zero bitmap. A
        // freshly created ARGB_8888 bitmap has exactly those pixels.
        canvas.performAction(new ColorAction(Color.TRANSPARENT));
        canvas.performAction(stroke(Color.BLUE, 20));
        Bitmap afterBlue = layer.copy(Bitmap.Config.ARGB_8888, false);

        canvas.undo();
        assertTrue(layer.sameAs(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
        canvas.undo();
        assertTrue(layer.sameAs(afterRed));
        canvas.undoEverything();
        assertTrue(layer.sameAs(initial));
        canvas.redo();
        assertTrue(layer.sameAs(afterRed));
        canvas.redoEverything();
        assertTrue(layer.sameAs(afterBlue));

        // Back at the saved history depth with another picture: still unsaved.
        canvas.undoEverything();
        canvas.performAction(stroke(Color.GREEN, 14));
        assertFalse(layer.sameAs(afterRed));
        // After the green stroke the history depth matches the saved one but the pixels differ,
        // and the one layer is still counted as unsaved.
        assertEquals(1, image.getUnsavedLayerContainers().size());
    }
}
