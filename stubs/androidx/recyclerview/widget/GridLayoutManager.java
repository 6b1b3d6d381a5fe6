// Stand-in for androidx.recyclerview's GridLayoutManager: a vertical list of rows with spanCount equal cells each.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = Math.max(1, spanCount);
    }
}
