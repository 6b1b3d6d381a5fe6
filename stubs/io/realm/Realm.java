// Stands in for io.realm.Realm: one store per file, kept as JSON and rewritten on each commit.
package io.realm;

import android.content.Context;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    static File defaultDirectory;
    private static final Map<String, Realm> openRealms = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    private final RealmConfiguration config;
    private int openCount;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** The store as it was when the open transaction began, and the objects it held. */
    private JSONObject snapshot;
    private Map<Class<?>, List<RealmObject>> snapshotRows;

    public static void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }

    /** The open instance of this file, or the store read back from it; each call needs one close(). */
    public static synchronized Realm getInstance(RealmConfiguration config) {
        String path = config.file.getAbsolutePath();
        // One instance per file path is shared by all callers on all threads, and the
        // configuration given for an already open path is never compared with the first one. Realm
        // keeps instances per thread and rejects a differing configuration for the same file.
        Realm realm = openRealms.get(path);
        if (realm == null) {
            realm = new Realm(config);
            openRealms.put(path, realm);
        }
        realm.openCount++;
        return realm;
    }

    private Realm(RealmConfiguration config) {
        this.config = config;
        if (!config.file.exists()) return;
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(config.file.toPath()), StandardCharsets.UTF_8));
            long version = stored.getLong("version");
            JSONObject data = stored.getJSONObject("tables");
            // A stored version above schemaVersion is loaded as it stands here, while Realm
            // refuses a schema version lower than the file's.
            if (version < config.schemaVersion) {
                // Only the version number decides whether a migration runs, and a missing one
                // throws IllegalStateException. Realm throws RealmMigrationNeededException, and it
                // also asks for a migration when the model classes change at an unchanged version.
                if (config.migration == null) throw new IllegalStateException("Migration is required for " + config.file);
                config.migration.migrate(new DynamicRealm(data), version, config.schemaVersion);
            }
            read(data, null);
            if (version < config.schemaVersion) write();
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + config.file, e);
        }
    }

    @Override
    public void close() {
        synchronized (Realm.class) {
            // No thread check is made here, while Realm throws when an instance is closed on a
            // thread other than the one that opened it.
            if (--openCount == 0) openRealms.remove(config.file.getAbsolutePath());
        }
    }

    void checkInTransaction() {
        if (snapshot == null) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    public void beginTransaction() {
        if (snapshot != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        snapshotRows = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) snapshotRows.put(e.getKey(), new ArrayList<>(e.getValue()));
        snapshot = dump();
    }

    public void commitTransaction() {
        checkInTransaction();
        snapshot = null;
        snapshotRows = null;
        write();
    }

    /** Puts every object back as it was when the transaction began; objects made since leave the store. */
    public void cancelTransaction() {
        checkInTransaction();
        for (List<RealmObject> rows : tables.values()) for (RealmObject o : rows) o.owner = null;
        try {
            read(snapshot, snapshotRows);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        snapshot = null;
        snapshotRows = null;
    }

    /** Runs the block in a transaction; when it throws, the transaction is rolled back and the error passed on. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        // A class with a primary key is still created here, with the key left at its field
        // default. Realm throws for such a class and asks for the overload that takes the key
        // value.
        return add(clazz, newObject(clazz));
    }

    /** A second object of the class with the same primary key throws. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = null;
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
        if (key == null) throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        Object value = value(key.getType(), primaryKeyValue);
        for (RealmObject row : rows(clazz)) {
            if (Objects.equals(get(key, row), value)) {
                // A duplicate key throws IllegalArgumentException here, where Realm throws
                // RealmPrimaryKeyConstraintException.
                throw new IllegalArgumentException("Primary key value already exists: " + value + " in " + clazz.getSimpleName());
            }
        }
        E object = newObject(clazz);
        set(key, object, value);
        return add(clazz, object);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Removes the object from the store, from every list holding it, and clears every link to it. */
    void delete(RealmObject object) {
        checkInTransaction();
        rows(object.getClass()).removeIf(o -> o == object);
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                for (Field f : fields(row.getClass())) {
                    Object v = get(f, row);
                    if (v == object) set(f, row, null);
                    else if (v instanceof RealmList) ((RealmList<?>) v).items.removeIf(o -> o == object);
                }
            }
        }
        object.owner = null;
    }

    List<RealmObject> rows(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private <E> E add(Class<E> clazz, Object object) {
        manage((RealmObject) object);
        rows(clazz).add((RealmObject) object);
        return (E) object;
    }

    /** Ties the object and its lists to this store and fills its backlink fields. */
    private void manage(RealmObject object) {
        object.owner = this;
        for (Field f : fields(object.getClass())) {
            Object v = get(f, object);
            if (v instanceof RealmList) ((RealmList<?>) v).owner = this;
            LinkingObjects link = f.getAnnotation(LinkingObjects.class);
            if (link != null) {
                Class<?> source = elementType(f);
                Field linkField = field(source, link.value());
                set(f, object, new RealmResults<Object>(() -> {
                    List<Object> linking = new ArrayList<>();
                    for (RealmObject row : rows(source)) if (get(linkField, row) == object) linking.add(row);
                    return linking;
                }));
            }
        }
    }

    private void write() {
        try {
            JSONObject stored = new JSONObject().put("version", config.schemaVersion).put("tables", dump());
            Files.write(config.file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write " + config.file, e);
        }
    }

    /** The rows as JSON; a link is [class name, row index]. */
    private JSONObject dump() {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (List<RealmObject> rows : tables.values()) for (int i = 0; i < rows.size(); i++) index.put(rows.get(i), i);
        JSONObject data = new JSONObject();
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject o : table.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(o.getClass())) {
                        if (f.isAnnotationPresent(LinkingObjects.class)) continue;
                        Object v = get(f, o);
                        if (v instanceof RealmList) {
                            JSONArray list = new JSONArray();
                            for (Object item : ((RealmList<?>) v).items) list.put(toJson(item, index));
                            row.put(f.getName(), list);
                        } else {
                            row.put(f.getName(), toJson(v, index));
                        }
                    }
                    rows.put(row);
                }
                data.put(table.getKey().getName(), rows);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    private static Object toJson(Object v, Map<Object, Integer> index) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof RealmObject) return new JSONArray().put(v.getClass().getName()).put(index.get(v));
        return v;
    }

    /**
     * Rebuilds the tables from JSON. With reuse, the objects listed there take back their rows
     * (a rollback); otherwise each row becomes a new object.
     */
    @SuppressWarnings("unchecked")
    private void read(JSONObject data, Map<Class<?>, List<RealmObject>> reuse) throws JSONException, ReflectiveOperationException {
        tables.clear();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            Class<?> clazz = Class.forName(it.next(), true, Realm.class.getClassLoader());
            List<RealmObject> old = reuse == null ? null : reuse.get(clazz);
            List<RealmObject> rows = rows(clazz);
            for (int i = 0; i < data.getJSONArray(clazz.getName()).length(); i++) {
                rows.add(old != null ? old.get(i) : (RealmObject) newObject(clazz));
            }
        }
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            JSONArray rows = data.getJSONArray(table.getKey().getName());
            for (int i = 0; i < rows.length(); i++) {
                RealmObject o = table.getValue().get(i);
                JSONObject row = rows.getJSONObject(i);
                for (Field f : fields(o.getClass())) {
                    if (!row.has(f.getName())) continue;
                    Object v = row.get(f.getName());
                    if (f.getType() == RealmList.class) {
                        RealmList<Object> list = (RealmList<Object>) get(f, o);
                        if (list == null) set(f, o, list = new RealmList<>());
                        list.items.clear();
                        JSONArray items = (JSONArray) v;
                        for (int j = 0; j < items.length(); j++) list.items.add(value(elementType(f), items.get(j)));
                    } else {
                        set(f, o, value(f.getType(), v));
                    }
                }
                manage(o);
            }
        }
    }

    /** A JSON value, or a key given by the caller, as a value of the field type. */
    private Object value(Class<?> type, Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONArray) {
            JSONArray link = (JSONArray) v;
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                if (table.getKey().getName().equals(link.optString(0))) return table.getValue().get(link.optInt(1));
            }
            return null;
        }
        if (type == int.class || type == Integer.class) return ((Number) v).intValue();
        if (type == long.class || type == Long.class) return ((Number) v).longValue();
        if (type == double.class || type == Double.class) return ((Number) v).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) v).floatValue();
        return v;
    }

    @SuppressWarnings("unchecked")
    private static <E> E newObject(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz, e);
        }
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static synchronized List<Field> fields(Class<?> clazz) {
        return fieldCache.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("No field " + name + " in " + clazz.getSimpleName());
    }

    private static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
