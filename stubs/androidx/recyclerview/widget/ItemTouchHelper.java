// Stand-in for androidx.recyclerview's ItemTouchHelper: drags an item (from startDrag or a long press) and asks its Callback to move it past the items it is dragged over.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int ACTION_STATE_DRAG = 2;

    public abstract static class Callback {
        /** Swiping is not done here, so only the drag flags take effect. */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return dragFlags << 16 | swipeFlags;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        /** Draws the dragged item moved by (dX, dY) from its place. */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder dragged;
    private float downX, downY, dX, dY;
    private int startLeft, startTop;
    private final Runnable longPress = () -> {
        RecyclerView.ViewHolder holder = recyclerView.holderAt(downX, downY);
        if (holder != null) startDrag(holder);
    };

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) this.recyclerView.touchHelper = null;
        this.recyclerView = recyclerView;
        if (recyclerView != null) recyclerView.touchHelper = this;
    }

    /** Starts dragging the holder with the touch that is down now (the one the RecyclerView saw last). */
    public void startDrag(RecyclerView.ViewHolder holder) {
        if (recyclerView == null || holder.itemView.getParent() != recyclerView || dragFlags(holder) == 0) return;
        dragged = holder;
        dX = dY = 0;
        startLeft = holder.itemView.getLeft();
        startTop = holder.itemView.getTop();
        if (recyclerView.getParent() != null) recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    private int dragFlags(RecyclerView.ViewHolder holder) {
        return callback.getMovementFlags(recyclerView, holder) >> 16;
    }

    /** Sees every touch of the RecyclerView first; true while dragging, so the touches are its. */
    boolean onTouch(MotionEvent e) {
        int action = e.getActionMasked();
        if (dragged == null) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                if (callback.isLongPressDragEnabled()) recyclerView.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            } else if (action != MotionEvent.ACTION_MOVE || Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop()) {
                recyclerView.removeCallbacks(longPress);
            }
            return false;
        }
        View view = dragged.itemView;
        if (action == MotionEvent.ACTION_MOVE) {
            view.setTranslationZ(1);
            follow(e);
            if (moveOverTarget()) follow(e); // the item has its new place now
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setTranslationZ(0);
            dragged = null;
        }
        recyclerView.invalidate();
        return true;
    }

    /** dX, dY: how far the item is to be drawn from its place to stay under the finger. */
    private void follow(MotionEvent e) {
        View view = dragged.itemView;
        int flags = dragFlags(dragged);
        dX = (flags & (LEFT | RIGHT)) == 0 ? 0 : e.getX() - downX - (view.getLeft() - startLeft);
        dY = (flags & (UP | DOWN)) == 0 ? 0 : e.getY() - downY - (view.getTop() - startTop);
    }

    /** The item moves past another once it has passed that item's far edge, so an item held over another stays where it is. */
    private boolean moveOverTarget() {
        View view = dragged.itemView;
        float left = view.getLeft() + dX, top = view.getTop() + dY;
        RecyclerView.ViewHolder passed = null;
        int farthest = 0;
        for (RecyclerView.ViewHolder target : recyclerView.holders) {
            View t = target.itemView;
            int dx = t.getLeft() - view.getLeft(), dy = t.getTop() - view.getTop();
            boolean sameColumn = left < t.getRight() && left + view.getWidth() > t.getLeft();
            boolean sameRow = top < t.getBottom() && top + view.getHeight() > t.getTop();
            if (target != dragged && Math.abs(dx) + Math.abs(dy) > farthest
                    && (sameColumn && dy != 0 && (dy > 0 ? top + view.getHeight() >= t.getBottom() : top <= t.getTop())
                    || sameRow && dx != 0 && (dx > 0 ? left + view.getWidth() >= t.getRight() : left <= t.getLeft()))) {
                passed = target;
                farthest = Math.abs(dx) + Math.abs(dy);
            }
        }
        return passed != null && callback.onMove(recyclerView, dragged, passed);
    }

    void onDraw(Canvas c) {
        if (dragged != null) callback.onChildDraw(c, recyclerView, dragged, dX, dY, ACTION_STATE_DRAG, true);
    }
}
