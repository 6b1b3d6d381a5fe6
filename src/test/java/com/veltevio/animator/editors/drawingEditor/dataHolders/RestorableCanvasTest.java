package com.veltevio.animator.editors.drawingEditor.dataHolders;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestorableCanvasTest {

    private static Bitmap copyOf(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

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
    public void undoAndRedoRestoreTheExactPixelsAndEveryStepMarksTheLayerUnsaved() {
        Bitmap layer = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        layer.eraseColor(Color.YELLOW);
        RestorableCanvas canvas = new RestorableCanvas(layer);
        Bitmap initial = copyOf(layer);

        canvas.performAction(stroke(Color.RED, 8));
        Bitmap afterRed = copyOf(layer);
        int savedCounter = canvas.getActionCounter();
        canvas.performAction(new ColorAction(Color.TRANSPARENT));
        canvas.performAction(stroke(Color.BLUE, 20));
        Bitmap afterBlue = copyOf(layer);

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

        // Back at the saved picture's history depth with another picture: still unsaved.
        canvas.undoEverything();
        canvas.performAction(stroke(Color.GREEN, 14));
        assertNotEquals(savedCounter, canvas.getActionCounter());
        assertTrue(!layer.sameAs(afterRed));
    }
}
