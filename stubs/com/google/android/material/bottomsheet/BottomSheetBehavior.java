// Stand-in for material's BottomSheetBehavior: the state of a bottom sheet; collapsed it shows peekHeight of the sheet, expanded all of it.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    /** The sheet a BottomSheetDialog puts its content in; it carries the sheet's behavior. */
    static final class Sheet extends FrameLayout {
        final BottomSheetBehavior<FrameLayout> behavior = new BottomSheetBehavior<>(this);

        Sheet(Context context) {
            super(context);
        }
    }

    private final V sheet;
    private boolean hideable;
    private int peekHeight;
    private int state = STATE_COLLAPSED;

    BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
    }

    /** The behavior of a BottomSheetDialog's sheet (the parent of its content view). */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        if (!(view instanceof Sheet)) throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        return (BottomSheetBehavior<V>) ((Sheet) view).behavior;
    }

    /** Whether the sheet may be swiped away; this sheet takes no swipes, so it is only kept. */
    public boolean isHideable() {
        return hideable;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        apply();
    }

    /** Sizes the sheet for the state. */
    void apply() {
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        if (params == null) return;
        params.height = state == STATE_COLLAPSED && peekHeight > 0 ? peekHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        sheet.setLayoutParams(params);
    }
}
