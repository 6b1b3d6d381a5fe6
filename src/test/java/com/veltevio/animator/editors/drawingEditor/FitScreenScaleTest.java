/*
 * Checks how fitCanvas scales and offsets a canvas to fit a screen, with and without the centred
 * origin, and that a zero size throws.
 */
package com.veltevio.animator.editors.drawingEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FitScreenScaleTest {

    @Test
    public void widerCanvasIsFittedByWidthAndCenteredVertically() {
        // The expected values match 1030 minus 15 on each side leaving 1000 by 1000; the scale is
        // min(1000/2000, 1000/1000) = 0.5, and the 500-high result sits (1000-500)/2 + 15 = 265
        // down.
        FitScreenScale fit = FitScreenScale.Companion.fitCanvas(1030, 1030, 2000, 1000, false, 15);
        assertEquals(0.5f, fit.getScaleFactor(), 1e-6f);
        assertEquals(15, fit.getTranslateX());
        assertEquals(265, fit.getTranslateY());
    }

    @Test
    public void tallerCanvasIsFittedByHeightAndCenterCoordPutsOriginInTheMiddle() {
        // The scale is min(1000/100, 500/200) = 2.5; with the centred origin the offset is half
        // the screen, 500 and 250.
        FitScreenScale fit = FitScreenScale.Companion.fitCanvas(1000, 500, 100, 200, true, 0);
        assertEquals(2.5f, fit.getScaleFactor(), 1e-6f);
        assertEquals(500, fit.getTranslateX());
        assertEquals(250, fit.getTranslateY());
    }

    @Test
    public void zeroSizeIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> FitScreenScale.Companion.fitCanvas(0, 100, 10, 10, false, 15));
    }
}
