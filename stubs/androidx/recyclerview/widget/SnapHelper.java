// Stand-in for androidx.recyclerview's SnapHelper: when a scroll comes to rest, scrolls on so the view that findSnapView picks lands where calculateDistanceToFinalSnap says.
package androidx.recyclerview.widget;

import android.view.View;

public abstract class SnapHelper {
    private boolean scrolled;

    private final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dx != 0 || dy != 0) scrolled = true;
        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE || !scrolled) return;
            scrolled = false;
            RecyclerView.LayoutManager layout = rv.getLayoutManager();
            View view = layout == null ? null : findSnapView(layout);
            if (view == null) return;
            int[] distance = calculateDistanceToFinalSnap(layout, view);
            if (distance[0] != 0 || distance[1] != 0) rv.smoothScrollBy(distance[0], distance[1]);
        }
    };

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null) recyclerView.addOnScrollListener(listener);
    }

    /** {dx, dy} from where the view is to where it should rest. */
    public abstract int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView);

    public abstract View findSnapView(RecyclerView.LayoutManager layoutManager);
}
