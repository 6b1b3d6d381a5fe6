// Stands in for io.realm.RealmResults: a read-only list of query results or backlinks.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    private final Supplier<List<E>> rows;

    RealmResults(Supplier<List<E>> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get().get(index);
    }

    @Override
    public int size() {
        return rows.get().size();
    }
}
