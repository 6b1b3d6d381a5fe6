/*
 * On each broadcast it receives, it logs and calls loadData(false) on the DataManager it was built
 * with. It never looks at the intent, so whoever registers it decides which broadcasts start a
 * reload.
 */
package com.quarobex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reselects the locale and its strings when the system locale changes.
 */
public final class LocaleChangeReceiver extends BroadcastReceiver {
    public DataManager dataManager;
    public LLog log;

    public LocaleChangeReceiver(DataManager dataManager, LLog log) {
        this.dataManager = dataManager;
        this.log = log;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("System locale changed, reloading strings...");
        dataManager.loadData(false);
    }
}
