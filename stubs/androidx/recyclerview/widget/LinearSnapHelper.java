// Stand-in for androidx.recyclerview's LinearSnapHelper: snaps the item nearest the middle of the list to its middle.
package androidx.recyclerview.widget;

import android.view.View;

/**
 * Snaps only once a scroll comes to rest; androidx's LinearSnapHelper also picks a target on fling
 * through findTargetSnapPosition.
 */
public class LinearSnapHelper extends SnapHelper {
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        RecyclerView rv = layoutManager.recyclerView;
        int[] distance = new int[2];
        if (layoutManager.canScrollHorizontally()) distance[0] = targetView.getLeft() + targetView.getWidth() / 2 - rv.getScrollX() - middle(rv.getPaddingLeft(), rv.getWidth() - rv.getPaddingRight());
        if (layoutManager.canScrollVertically()) distance[1] = targetView.getTop() + targetView.getHeight() / 2 - rv.getScrollY() - middle(rv.getPaddingTop(), rv.getHeight() - rv.getPaddingBottom());
        return distance;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        RecyclerView rv = layoutManager.recyclerView;
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (RecyclerView.ViewHolder holder : rv.holders) {
            int[] distance = calculateDistanceToFinalSnap(layoutManager, holder.itemView);
            int d = Math.abs(distance[0]) + Math.abs(distance[1]);
            if (d < best) {
                best = d;
                nearest = holder.itemView;
            }
        }
        return nearest;
    }

    private static int middle(int start, int end) {
        return (start + end) / 2;
    }
}
