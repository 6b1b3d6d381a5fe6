// Stand-in for androidx.recyclerview's RecyclerView: a scrolling ViewGroup with one child per adapter item, made and bound through the adapter's holders and placed by the layout manager.
package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** One holder per item, in adapter order; made at the first measure, then kept in step by every notify. */
    final ArrayList<ViewHolder> holders = new ArrayList<>();
    private boolean built;
    private Adapter adapter;
    private LayoutManager layout;
    private ItemAnimator itemAnimator;
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private int scrollState = SCROLL_STATE_IDLE;
    private int pendingPosition = NO_POSITION;
    private boolean scrolledOnce;
    private ValueAnimator smoothScroll;
    ItemTouchHelper touchHelper;
    /** Length of the items along the scroll axis, padding left out. */
    int contentLength;
    private int widthSpec, heightSpec;
    private float lastX, lastY;
    private final int touchSlop;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        // XML attributes such as app:layoutManager are not read here, unlike androidx, which
        // creates the layout manager named there.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * One RecyclerView per adapter here, set by setAdapter; androidx notifies a list of
         * observers, so one adapter can feed several lists at once.
         */
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.dataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemRangeChanged(int start, int count) {
            notifyItemRangeChanged(start, count, null);
        }

        public final void notifyItemRangeChanged(int start, int count, Object payload) {
            if (recyclerView != null) recyclerView.itemsChanged(start, count, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int start, int count) {
            if (recyclerView != null) recyclerView.itemsInserted(start, count);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            if (recyclerView != null) recyclerView.itemsRemoved(start, count);
        }

        public final void notifyItemMoved(int from, int to) {
            if (recyclerView != null) recyclerView.itemMoved(from, to);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's position as of the last notify; NO_POSITION once removed. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Places the holders' views; LinearLayoutManager and GridLayoutManager are the ones here. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Measures the item views, sets contentLength and returns the items' size across the scroll axis. */
        abstract int measureChildren(int widthSpec, int heightSpec);

        abstract void layoutChildren();

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public View findViewByPosition(int position) {
            RecyclerView rv = recyclerView;
            return rv == null || position < 0 || position >= rv.holders.size() ? null : rv.holders.get(position).itemView;
        }

        /** Left edge of the view as now seen in the RecyclerView (scrolling taken in). */
        public int getDecoratedLeft(View view) {
            // No item decorations can be added in this stub, so nothing is taken off for them, as
            // androidx does with the decoration inset.
            return view.getLeft() - recyclerView.getScrollX();
        }

        public int getDecoratedTop(View view) {
            return view.getTop() - recyclerView.getScrollY();
        }

        public int getPaddingLeft() {
            return recyclerView.getPaddingLeft();
        }

        public int getPaddingTop() {
            return recyclerView.getPaddingTop();
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            if (recyclerView != null) smoothScroller.start(recyclerView);
        }
    }

    public abstract static class SmoothScroller {
        private int targetPosition = NO_POSITION;

        public int getTargetPosition() {
            return targetPosition;
        }

        public void setTargetPosition(int targetPosition) {
            this.targetPosition = targetPosition;
        }

        abstract void start(RecyclerView recyclerView);
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Items here are not animated; the animator is only kept. */
    public abstract static class ItemAnimator {
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        for (ViewHolder holder : holders) holder.position = NO_POSITION;
        holders.clear();
        removeAllViews();
        built = false;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void setItemAnimator(ItemAnimator itemAnimator) {
        this.itemAnimator = itemAnimator;
    }

    /** An optimisation hint; this RecyclerView lays out again after every notify anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) if (holder.itemView == child) return holder;
        throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        return position < 0 || position >= holders.size() ? null : holders.get(position);
    }

    ViewHolder holderAt(float x, float y) {
        x += getScrollX();
        y += getScrollY();
        for (ViewHolder holder : holders) {
            View v = holder.itemView;
            if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) return holder;
        }
        return null;
    }

    // Keeping the holders in step with the adapter.

    /** A new holder whose view is the child at index, so children stay in item order. */
    private ViewHolder create(int index) {
        // Always asks for view type 0; androidx passes getItemViewType(position), which this
        // Adapter does not have.
        ViewHolder holder = adapter.onCreateViewHolder(this, 0);
        LayoutParams params = holder.itemView.getLayoutParams();
        addViewInLayout(holder.itemView, index, params == null ? generateDefaultLayoutParams() : checkLayoutParams(params) ? params : generateLayoutParams(params), true);
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(int position, List<Object> payloads) {
        ViewHolder holder = holders.get(position);
        holder.position = position;
        adapter.onBindViewHolder(holder, position, payloads);
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) holders.get(i).position = i;
    }

    /** Rebinds every item, making or dropping holders so there is one per item. */
    private void build() {
        built = true;
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            removeView(holder.itemView);
        }
        while (holders.size() < count) holders.add(create(holders.size()));
        for (int i = 0; i < count; i++) bind(i, Collections.emptyList());
    }

    void dataSetChanged() {
        if (built) build();
        relayout();
    }

    void itemsChanged(int start, int count, Object payload) {
        if (built) {
            List<Object> payloads = payload == null ? Collections.emptyList() : Collections.singletonList(payload);
            // Rebinds at once inside the notify call, whereas androidx waits for the next layout
            // pass to rebind.
            for (int i = Math.max(0, start); i < start + count && i < holders.size(); i++) bind(i, payloads);
        }
        relayout();
    }

    void itemsInserted(int start, int count) {
        if (built) {
            for (int i = 0; i < count; i++) holders.add(start + i, create(start + i));
            renumber();
            for (int i = start; i < start + count; i++) bind(i, Collections.emptyList());
        }
        relayout();
    }

    void itemsRemoved(int start, int count) {
        if (built) {
            for (int i = 0; i < count; i++) {
                ViewHolder holder = holders.remove(start);
                holder.position = NO_POSITION;
                removeView(holder.itemView);
            }
            renumber();
        }
        relayout();
    }

    void itemMoved(int from, int to) {
        if (built) {
            holders.add(to, holders.remove(from));
            renumber();
        }
        relayout();
    }

    /** Places the items at once when already laid out (so positions hold for the next touch), and asks for a full layout. */
    private void relayout() {
        if (built && layout != null && isLaidOut()) {
            layout.measureChildren(widthSpec, heightSpec);
            layout.layoutChildren();
            scrollToOffset(scrollOffset());
        }
        requestLayout();
    }

    // Measuring and layout.

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        this.widthSpec = widthSpec;
        this.heightSpec = heightSpec;
        if (layout == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        if (!built && adapter != null) build();
        int across = layout.measureChildren(widthSpec, heightSpec);
        boolean horizontal = horizontal();
        setMeasuredDimension(resolveSize((horizontal ? contentLength : across) + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize((horizontal ? across : contentLength) + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null) return;
        layout.layoutChildren();
        scrollToOffset(scrollOffset());
        if (pendingPosition != NO_POSITION) {
            scrollToOffset(offsetFor(pendingPosition, LinearSmoothScroller.SNAP_TO_ANY));
            pendingPosition = NO_POSITION;
        }
        // Sends onScrolled(0, 0) only after the first layout with items; androidx also sends it
        // whenever a layout changes the visible range.
        if (!scrolledOnce && !holders.isEmpty()) {
            scrolledOnce = true;
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, 0, 0);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // MATCH_PARENT wide whatever the orientation; androidx's LinearLayoutManager gives
        // RecyclerView.LayoutParams that wrap content both ways.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // Scrolling: the items stay where the layout manager put them and the view's own scroll moves over them.

    boolean horizontal() {
        return layout != null && layout.canScrollHorizontally();
    }

    /** The room the items are seen in along the scroll axis. */
    int extent() {
        return horizontal() ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    int scrollOffset() {
        return horizontal() ? getScrollX() : getScrollY();
    }

    void scrollToOffset(int offset) {
        offset = Math.max(0, Math.min(offset, contentLength - extent()));
        // Scrolls the view itself; androidx moves the children instead and ignores scrollTo, so
        // getScrollX and getScrollY stay 0 there.
        if (horizontal()) scrollTo(offset, 0);
        else scrollTo(0, offset);
    }

    /** The offset that shows the item at the start (snap < 0), at the end (snap > 0), or as near as it is (0). */
    int offsetFor(int position, int snap) {
        if (position < 0 || position >= holders.size()) return scrollOffset();
        View v = holders.get(position).itemView;
        boolean horizontal = horizontal();
        int start = horizontal ? v.getLeft() - getPaddingLeft() : v.getTop() - getPaddingTop();
        int size = horizontal ? v.getWidth() : v.getHeight();
        int end = start + size - extent(), now = scrollOffset();
        if (snap < 0) return start;
        if (snap > 0) return end;
        return size >= extent() || now > start ? start : Math.max(now, end);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollToOffset(scrollOffset() + (horizontal() ? x : y));
    }

    public void scrollToPosition(int position) {
        stopScroll();
        if (!isLaidOut() || isLayoutRequested()) {
            pendingPosition = position;
            requestLayout();
        } else {
            scrollToOffset(offsetFor(position, LinearSmoothScroller.SNAP_TO_ANY));
        }
    }

    public void smoothScrollBy(int dx, int dy) {
        int distance = horizontal() ? dx : dy;
        smoothScrollToOffset(scrollOffset() + distance, (int) Math.ceil(Math.abs(distance) * 25f / getResources().getDisplayMetrics().densityDpi));
    }

    void smoothScrollToOffset(int offset, int duration) {
        stopScroll();
        int from = scrollOffset();
        offset = Math.max(0, Math.min(offset, contentLength - extent()));
        if (offset == from) return;
        ValueAnimator animator = ValueAnimator.ofInt(from, offset).setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> scrollToOffset((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (smoothScroll != a) return;
                smoothScroll = null;
                setScrollState(SCROLL_STATE_IDLE);
            }
        });
        smoothScroll = animator;
        setScrollState(SCROLL_STATE_SETTLING);
        if (smoothScroll == animator) animator.start(); // a listener may have stopped it
    }

    public void stopScroll() {
        ValueAnimator animator = smoothScroll;
        smoothScroll = null;
        if (animator != null) animator.cancel();
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, state);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, l - oldl, t - oldt);
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return horizontal() ? getScrollX() : 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return horizontal() ? Math.min(extent(), contentLength) : 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return horizontal() ? contentLength : 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return horizontal() || layout == null ? 0 : getScrollY();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return horizontal() || layout == null ? 0 : Math.min(extent(), contentLength);
    }

    @Override
    public int computeVerticalScrollRange() {
        return horizontal() || layout == null ? 0 : contentLength;
    }

    // Touch: a drag along the scroll axis scrolls; an ItemTouchHelper gets the touches first.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (touchHelper != null && touchHelper.onTouch(e)) return true;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = e.getX();
            lastY = e.getY();
            if (scrollState == SCROLL_STATE_SETTLING) stopScroll();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDraggingIfMoved(e);
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchHelper != null && touchHelper.onTouch(e)) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING) startDraggingIfMoved(e);
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    scrollBy((int) (lastX - e.getX()), (int) (lastY - e.getY()));
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No fling: lifting the finger stops the scroll at once, where androidx tracks
                // velocity and may go on in SCROLL_STATE_SETTLING.
                if (scrollState == SCROLL_STATE_DRAGGING) setScrollState(SCROLL_STATE_IDLE);
                break;
        }
        return true;
    }

    private void startDraggingIfMoved(MotionEvent e) {
        float moved = horizontal() ? e.getX() - lastX : e.getY() - lastY;
        if (layout == null || contentLength <= extent() || Math.abs(moved) <= touchSlop) return;
        lastX = e.getX();
        lastY = e.getY();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (touchHelper != null) touchHelper.onDraw(canvas);
        super.dispatchDraw(canvas);
    }
}
