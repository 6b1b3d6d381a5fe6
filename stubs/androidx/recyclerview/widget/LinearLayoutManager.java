// Stand-in for androidx.recyclerview's LinearLayoutManager: lays the items out in a vertical or horizontal line (or, for GridLayoutManager, in rows of spans).
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    int spanCount = 1;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** Items always go from the start; callers pass reverseLayout = false. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored here; in androidx, true lays the items out from the end of the
        // list.
        this.orientation = orientation;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    /** The first item seen (even in part) between the paddings; NO_POSITION when none is. */
    public int findFirstVisibleItemPosition() {
        RecyclerView rv = recyclerView;
        if (rv == null) return RecyclerView.NO_POSITION;
        boolean horizontal = orientation == HORIZONTAL;
        int from = rv.scrollOffset() + (horizontal ? rv.getPaddingLeft() : rv.getPaddingTop()), to = from + rv.extent();
        for (int i = 0; i < rv.holders.size(); i++) {
            View v = rv.holders.get(i).itemView;
            if ((horizontal ? v.getLeft() : v.getTop()) < to && (horizontal ? v.getRight() : v.getBottom()) > from) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    int measureChildren(int widthSpec, int heightSpec) {
        RecyclerView rv = recyclerView;
        boolean horizontal = orientation == HORIZONTAL;
        int acrossSpec = horizontal ? heightSpec : widthSpec;
        int padding = horizontal ? rv.getPaddingTop() + rv.getPaddingBottom() : rv.getPaddingLeft() + rv.getPaddingRight();
        int cell = Math.max(0, View.MeasureSpec.getSize(acrossSpec) - padding) / spanCount;
        int mode = View.MeasureSpec.getMode(acrossSpec);
        int cellSpec = View.MeasureSpec.makeMeasureSpec(cell, spanCount == 1 || mode == View.MeasureSpec.UNSPECIFIED ? mode : View.MeasureSpec.EXACTLY);
        int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int length = 0, line = 0, across = 0;
        // Every item is measured and placed here, unlike androidx, which lays out and binds only
        // the views in or near the visible range and recycles the rest.
        for (int i = 0; i < rv.holders.size(); i++) {
            View v = rv.holders.get(i).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
            int marginsX = lp.leftMargin + lp.rightMargin, marginsY = lp.topMargin + lp.bottomMargin;
            if (horizontal) v.measure(ViewGroup.getChildMeasureSpec(free, marginsX, lp.width), ViewGroup.getChildMeasureSpec(cellSpec, marginsY, lp.height));
            else v.measure(ViewGroup.getChildMeasureSpec(cellSpec, marginsX, lp.width), ViewGroup.getChildMeasureSpec(free, marginsY, lp.height));
            line = Math.max(line, horizontal ? v.getMeasuredWidth() + marginsX : v.getMeasuredHeight() + marginsY);
            across = Math.max(across, horizontal ? v.getMeasuredHeight() + marginsY : v.getMeasuredWidth() + marginsX);
            if (i % spanCount == spanCount - 1 || i == rv.holders.size() - 1) {
                length += line;
                line = 0;
            }
        }
        rv.contentLength = length;
        return spanCount == 1 ? across : cell * spanCount;
    }

    @Override
    void layoutChildren() {
        RecyclerView rv = recyclerView;
        boolean horizontal = orientation == HORIZONTAL;
        int cell = (horizontal ? rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom() : rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight()) / spanCount;
        int at = horizontal ? rv.getPaddingLeft() : rv.getPaddingTop(), line = 0;
        for (int i = 0; i < rv.holders.size(); i++) {
            View v = rv.holders.get(i).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
            int column = i % spanCount;
            int x = horizontal ? at + lp.leftMargin : rv.getPaddingLeft() + column * cell + lp.leftMargin;
            int y = horizontal ? rv.getPaddingTop() + column * cell + lp.topMargin : at + lp.topMargin;
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            line = Math.max(line, horizontal ? v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin : v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (column == spanCount - 1 || i == rv.holders.size() - 1) {
                at += line;
                line = 0;
            }
        }
    }
}
