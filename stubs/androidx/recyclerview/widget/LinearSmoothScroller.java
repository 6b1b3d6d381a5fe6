// Stand-in for androidx.recyclerview's LinearSmoothScroller: scrolls over time until the target item sits where the snap preference says.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_END = 1;
    public static final int SNAP_TO_ANY = 0;

    private final DisplayMetrics displayMetrics;

    public LinearSmoothScroller(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    protected int getHorizontalSnapPreference() {
        return SNAP_TO_ANY;
    }

    protected int getVerticalSnapPreference() {
        return SNAP_TO_ANY;
    }

    /** Milliseconds per pixel: 25 ms for an inch of screen. */
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }

    @Override
    void start(RecyclerView rv) {
        if (!rv.isLaidOut()) {
            rv.scrollToPosition(getTargetPosition());
            return;
        }
        int offset = rv.offsetFor(getTargetPosition(), rv.horizontal() ? getHorizontalSnapPreference() : getVerticalSnapPreference());
        rv.smoothScrollToOffset(offset, (int) Math.ceil(Math.abs(offset - rv.scrollOffset()) * calculateSpeedPerPixel(displayMetrics)));
    }
}
