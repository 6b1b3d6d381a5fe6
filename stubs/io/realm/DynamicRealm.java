// Stands in for io.realm.DynamicRealm: the stored rows as a migration sees them.
package io.realm;

import org.json.JSONObject;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(JSONObject tables) {
        schema = new RealmSchema(tables);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
