/*
 * Drives a ScaleHandler with hand-built MotionEvents and checks three things. A single finger is
 * not consumed. A two-finger spread zooms past twice the fitted scale while the canvas point under
 * the screen centre stays put. reset restores the scale FitScreenScale computed. The callback's
 * last reported value is checked against the handler's scale after both the pinch and the reset.
 */
package com.veltevio.animator.editors.drawingEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleHandlerTest {
    /**
     * Every event of the gesture shares this down time, as MotionEvent.obtain expects within one
     * gesture.
     */
    private final long downTime = SystemClock.uptimeMillis();
    private long time = downTime;
    private float lastReported;

    private MotionEvent event(int action, float... xs) {
        int count = xs.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event lands 20 ms after the previous one, so event times rise through the gesture.
        time += 20;
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAroundTheFingersAndResetBringsTheFittedScaleBack() {
        FitScreenScale fit = FitScreenScale.Companion.fitCanvas(1000, 1000, 500, 500, false, 15);
        ScaleHandler handler = new ScaleHandler(new ScaleDetectorCallback() {
            @Override public void onScaleStart() {}
            @Override public void onScaleUpdate(float scale) { lastReported = scale; }
        }, RuntimeEnvironment.getApplication(), fit, 1000, 1000);
        float fitted = handler.getRealScale();
        assertEquals(fit.getScaleFactor(), fitted, 1e-5f);
        // The screen centre, mapped back through the inverse draw matrix, is the canvas point
        // under the pinch focus before zooming.
        float[] focus = {500, 500};
        handler.getInverseDrawMatrix().mapPoints(focus);

        // A single finger belongs to the tools.
        assertFalse(handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 350)));
        // The pointer index shifted into the action marks pointer 1 as the one going down. Fingers
        // at 350 and 650 are symmetric about x = 500, so the focus is the screen centre.
        assertTrue(handler.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 650)));
        // The span grows from 300 px to 800 px in 13 moves, about 2.7 times, which is why the
        // zoomed scale must exceed twice the fitted one.
        for (int spread = 160; spread <= 400; spread += 20) {
            assertTrue(handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 500 - spread, 500 + spread)));
        }
        assertTrue(handler.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 900)));
        assertTrue(handler.onTouchEvent(event(MotionEvent.ACTION_UP, 100)));

        float zoomed = handler.getRealScale();
        assertTrue(zoomed > fitted * 2);
        assertEquals(zoomed, lastReported, 1e-5f);
        float[] focusAfter = {500, 500};
        handler.getInverseDrawMatrix().mapPoints(focusAfter);
        // A tolerance of half a canvas unit allows for rounding in the matrix.
        assertEquals(focus[0], focusAfter[0], 0.5f);
        assertEquals(focus[1], focusAfter[1], 0.5f);

        handler.reset(1000, 1000);
        assertEquals(fitted, handler.getRealScale(), 1e-5f);
        assertEquals(fitted, lastReported, 1e-5f);
    }
}
