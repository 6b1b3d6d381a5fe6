// Stand-in for androidx.recyclerview's SortedList: a list kept in its callback's order that tells the callback of every insert, removal, move and change.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class SortedList<T> {
    public abstract static class Callback<T2> implements Comparator<T2> {
        @Override
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);
    }

    private final ArrayList<T> items = new ArrayList<>();
    private final Callback<T> callback;

    public SortedList(Class<T> klass, Callback<T> callback) {
        this.callback = callback;
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    /** Inserts in order; an item that compares equal and is the same item replaces it (a change if the contents differ). Returns the index. */
    public int add(T item) {
        int index = indexOfSame(item);
        if (index >= 0) {
            T old = items.set(index, item);
            if (!callback.areContentsTheSame(old, item)) callback.onChanged(index, 1);
            return index;
        }
        index = insertionPoint(item);
        items.add(index, item);
        callback.onInserted(index, 1);
        return index;
    }

    public void addAll(Collection<T> items) {
        for (T item : new ArrayList<>(items)) add(item);
    }

    public boolean remove(T item) {
        int index = indexOfSame(item);
        if (index < 0) return false;
        items.remove(index);
        callback.onRemoved(index, 1);
        return true;
    }

    public void clear() {
        int count = items.size();
        items.clear();
        if (count > 0) callback.onRemoved(0, count);
    }

    /** Puts the item at the index and sorts it anew: a move if its place changed, then a change (always for the same instance, whose fields may have changed). */
    public void updateItemAt(int index, T item) {
        T old = items.remove(index);
        int to = insertionPoint(item);
        items.add(to, item);
        if (to != index) callback.onMoved(index, to);
        if (old == item || !callback.areContentsTheSame(old, item)) callback.onChanged(to, 1);
    }

    /** After the items that come before or compare equal to the item. */
    private int insertionPoint(T item) {
        int low = 0, high = items.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (callback.compare(items.get(mid), item) <= 0) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private int indexOfSame(T item) {
        for (int i = insertionPoint(item) - 1; i >= 0 && callback.compare(items.get(i), item) == 0; i--) {
            if (callback.areItemsTheSame(items.get(i), item)) return i;
        }
        return -1;
    }
}
