package com.quarobex.android;

import java.util.List;

/**
 * The "ai" table: the storage name that identifies the app's phrases, used as the project of
 * each {@link QuarobexId}.
 */
public final class AppInfo {
    public LLog log;
    public String storageName;

    public AppInfo(LLog log) {
        this.log = log;
    }

    public void load(List<String[]> rows) {
        storageName = rows.get(0)[0];
    }

    public String getStorageName() {
        return storageName;
    }
}
