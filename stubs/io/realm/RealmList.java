// Stands in for io.realm.RealmList: a model's list field; once managed, it changes only in a write transaction.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new ArrayList<>();
    Realm owner;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... elements) {
        items.addAll(Arrays.asList(elements));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        checkWrite();
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        checkWrite();
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        checkWrite();
        return items.remove(index);
    }

    /** Deletes the listed objects from the store (a list of values is just emptied). */
    public void deleteAllFromRealm() {
        checkWrite();
        for (E e : new ArrayList<>(items)) {
            if (e instanceof RealmObject) ((RealmObject) e).deleteFromRealm();
        }
        items.clear();
    }

    private void checkWrite() {
        if (owner != null) owner.checkInTransaction();
    }
}
