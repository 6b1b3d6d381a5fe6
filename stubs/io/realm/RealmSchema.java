// Stands in for io.realm.RealmSchema: the stored tables, looked up by class name.
package io.realm;

import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class RealmSchema {
    private final JSONObject tables;

    RealmSchema(JSONObject tables) {
        this.tables = tables;
    }

    /** The table of the class with this simple name; a class with no stored rows gives an empty one. */
    public RealmObjectSchema get(String className) {
        for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.endsWith("." + className)) return new RealmObjectSchema(tables.optJSONArray(key));
        }
        return new RealmObjectSchema(new JSONArray());
    }
}
