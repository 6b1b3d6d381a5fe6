// Stands in for io.realm.RealmObjectSchema: adds, removes and rewrites fields of every stored row of a class.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final JSONArray rows;

    RealmObjectSchema(JSONArray rows) {
        this.rows = rows;
    }

    /** Rows that lack the field get the type's default: false, 0, or null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        Object value = fieldType == boolean.class ? Boolean.FALSE
                : fieldType.isPrimitive() ? (Object) 0 : JSONObject.NULL;
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.has(fieldName)) row.put(fieldName, value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        for (int i = 0; i < rows.length(); i++) rows.optJSONObject(i).remove(fieldName);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (int i = 0; i < rows.length(); i++) function.apply(new DynamicRealmObject(rows.optJSONObject(i)));
        return this;
    }
}
