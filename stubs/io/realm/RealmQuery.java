// Stands in for io.realm.RealmQuery: equalTo conditions (joined by AND), findFirst, findAll and max.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    private RealmQuery<E> condition(String field, Object value) {
        fields.add(Realm.field(type, field));
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return condition(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return condition(field, value);
    }

    @SuppressWarnings("unchecked")
    private List<E> matches() {
        List<E> result = new ArrayList<>();
        rows:
        for (RealmObject row : realm.rows(type)) {
            for (int i = 0; i < fields.size(); i++) {
                if (!Objects.equals(Realm.get(fields.get(i), row), values.get(i))) continue rows;
            }
            result.add((E) row);
        }
        return result;
    }

    public E findFirst() {
        List<E> rows = matches();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        List<E> rows = matches();
        // The matching rows are fixed once when findAll runs, so later writes do not show in this
        // list, unlike Realm's RealmResults, which are live and follow later changes.
        return new RealmResults<>(() -> rows);
    }

    /** The largest value of a number field among the matches; null when nothing matches. */
    public Number max(String field) {
        Field f = Realm.field(type, field);
        Number max = null;
        for (E row : matches()) {
            Number n = (Number) Realm.get(f, row);
            if (max == null || n.doubleValue() > max.doubleValue()) max = n;
        }
        return max;
    }
}
