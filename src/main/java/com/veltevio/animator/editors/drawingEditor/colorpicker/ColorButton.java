/*
 * Shows a colour swatch whose fill is read and set through getColor and setColor. setColor
 * invalidates the view, so the next onDraw repaints it. onDraw paints three rects over the same
 * bounds: the checkerboard, then the colour, then the outline, whose width and grey follow the
 * selected state.
 */
package com.veltevio.animator.editors.drawingEditor.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veltevio.animator.editors.drawUtils.CheckerBoard;

/**
 * A colour swatch: its colour over a checkerboard (which shows through transparency), with a thin
 * outline, and a thick one while selected.
 */
public class ColorButton extends View {
    private final Paint checkeredPaint = CheckerBoard.INSTANCE.createCheckeredPaint();
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Every new swatch is white until setColor is called.
        setColor(Color.WHITE);
    }

    public int getColor() {
        return colorPaint.getColor();
    }

    public void setColor(int color) {
        colorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each edge is inset by half the stroke because the outline is centred on the rect's
        // edges, so it stays inside the padded area. For example, density 2 while selected gives
        // an 8-pixel stroke and a 4-pixel inset.
        float stroke = density * (isSelected() ? 4 : 1);
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float right = getWidth() - getPaddingRight() - stroke / 2;
        float bottom = getHeight() - getPaddingBottom() - stroke / 2;
        canvas.drawRect(left, top, right, bottom, checkeredPaint);
        canvas.drawRect(left, top, right, bottom, colorPaint);
        // One border paint serves every draw, so its width and colour are set again each time to
        // match the current selected state.
        borderPaint.setStrokeWidth(stroke);
        borderPaint.setColor(isSelected() ? Color.DKGRAY : Color.LTGRAY);
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }
}
