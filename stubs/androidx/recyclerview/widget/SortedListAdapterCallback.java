// Stand-in for androidx.recyclerview's SortedListAdapterCallback: a SortedList callback that passes each change on to the adapter's notifications.
package androidx.recyclerview.widget;

public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {
    private final RecyclerView.Adapter<?> adapter;

    public SortedListAdapterCallback(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        adapter.notifyItemRangeChanged(position, count);
    }
}
