// Stand-in for the clans FAB library's FloatingActionMenu: a "+" button that opens (shows) and closes (hides) the buttons declared in it, stacked above it.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionMenu extends LinearLayout {
    private final FloatingActionButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);
        menuButton = new FloatingActionButton(context, null);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(v -> {
            if (opened) close(true);
            else open(true);
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton);
        close(false);
    }

    /** Shows the menu's buttons (there is no animation, whatever animate says). */
    public void open(boolean animate) {
        setButtonsShown(true);
    }

    public void close(boolean animate) {
        setButtonsShown(false);
    }

    private void setButtonsShown(boolean shown) {
        opened = shown;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != menuButton) getChildAt(i).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        menuButton.setRotation(shown ? 45 : 0);
    }

    /** When set, a touch on the menu outside its buttons closes it while open. */
    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!opened || !closedOnTouchOutside) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) close(true);
        return true;
    }
}
