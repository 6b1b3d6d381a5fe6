// Stands in for io.realm.DynamicRealmObject: one stored row, read and written by field name.
package io.realm;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRealmObject {
    private final JSONObject row;

    DynamicRealmObject(JSONObject row) {
        this.row = row;
    }

    public String getString(String fieldName) {
        // A field missing from the row reads as null here, where Realm throws.
        return row.isNull(fieldName) ? null : row.optString(fieldName);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, long value) {
        set(fieldName, value);
    }

    private void set(String fieldName, Object value) {
        try {
            row.put(fieldName, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
