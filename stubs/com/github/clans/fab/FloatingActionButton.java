// Stand-in for the clans FAB library's FloatingActionButton: a round image button in the theme's accent colour, an entry of a FloatingActionMenu.
package com.github.clans.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(a.getColor(0, 0));
        a.recycle();
        setBackground(circle);
        setElevation(4 * getResources().getDisplayMetrics().density);
    }
}
