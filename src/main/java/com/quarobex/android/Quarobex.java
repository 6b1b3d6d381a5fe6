package com.quarobex.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's entry point. Every activity calls preconfigure, init and wrapContext in
 * attachBaseContext and routes its resources and menus through the wrappers, so strings come
 * from the downloaded data where it has them.
 */
public final class Quarobex {

    // Settings from preconfigure, in milliseconds and bytes. -1 means not configured.
    public static long localesIntervalLong = -1;
    public static long localesIntervalShort = -1;
    public static long stringsIntervalLong = -1;
    public static long stringsIntervalShort = -1;
    public static long fifthPreconfigValue = -1;
    public static long sixthPreconfigValue = -1;
    public static long seventhPreconfigValue = -1;
    public static long eighthPreconfigValue = -1;
    /**
     * Delay of the first update check, from the fifth preconfigure value.
     */
    public static long updateInterval = -1;
    /**
     * Delay between stats uploads when they are periodic, from the sixth value.
     */
    public static long statsInterval = -1;
    /**
     * Smallest stats payload worth sending, from the seventh value.
     */
    public static long minStatsSize = -1;
    /**
     * Size past which a stats file takes no more records, from the eighth value.
     */
    public static long maxStatsSize = -1;
    public static boolean updateOnlyFromActivity = false;
    public static boolean tenthPreconfigValue = false;

    public static boolean statsSetting = true;
    /**
     * False sends stats only after an update has been stored.
     */
    public static boolean periodicStats = false;
    public static boolean ignoreIntervals = false;
    public static boolean markLocalizedStrings = false;
    /**
     * A locale forced before the SDK is initialized, applied when it initializes.
     */
    public static Locale presetLocale = null;
    public static boolean presetLocalePersistent = false;
    public static List<QuarobexViewTransformer> customTransformers = new ArrayList<>();
    public static DebugProvider debugProvider = null;

    public static boolean updateStarted = false;
    public static boolean updateChecked = false;
    public static boolean updatePerformed = false;

    public static AbstractQuarobexImpl impl = null;
    public static QuarobexListener listener = null;

    private Quarobex() {
    }

    public static void preconfigure(int localesLong, int localesShort, int stringsLong, int stringsShort, int fifth, int sixth,
                                    int seventh, int eighth, boolean onlyFromActivity, boolean tenth) {
        localesIntervalLong = localesLong;
        localesIntervalShort = localesShort;
        stringsIntervalLong = stringsLong;
        stringsIntervalShort = stringsShort;
        fifthPreconfigValue = updateInterval = fifth;
        sixthPreconfigValue = statsInterval = sixth;
        seventhPreconfigValue = minStatsSize = seventh;
        eighthPreconfigValue = maxStatsSize = eighth;
        updateOnlyFromActivity = onlyFromActivity;
        tenthPreconfigValue = tenth;
    }

    /**
     * Called from every activity, so it only sets the app context and key; the components are
     * built once, by the first wrapContext.
     *
     * @param tag Build variant, such as "b:release".
     */
    public static void init(Context context, AbstractQuarobexImpl quarobex, String appKey, String tag) {
        quarobex.setContext(context.getApplicationContext());
        quarobex.setApiKey(new ApiKey(appKey));
        if (impl == null) {
            quarobex.getLog().info("Initializing " + tag);
        }
        impl = quarobex;
    }

    /**
     * Only an activity may start an update when updateOnlyFromActivity is set.
     */
    public static Context wrapContext(Context base, Context original) {
        return impl.wrapContext(base, original, original instanceof Activity);
    }

    public static Resources wrapResources(Resources resources) {
        return resources instanceof QuarobexResourcesWrapper ? resources : new QuarobexResourcesWrapper(resources);
    }

    public static MenuInflater wrapMenuInflater(Context context, MenuInflater inflater) {
        return new QuarobexMenuInflater(context, inflater);
    }

    public static MenuInflater createMenuInflater(PopupMenu popupMenu) {
        return new QuarobexMenuInflater(impl.getContext(), popupMenu.getMenuInflater());
    }

    /**
     * Unregisters the locale receiver, which the next activity's wrapContext registers again.
     */
    public static void unregisterReceiver(Context context) {
        if (impl != null && impl.getLocaleReceiver() != null) {
            context.getApplicationContext().unregisterReceiver(impl.getLocaleReceiver());
            impl.localeReceiver = null;
        }
    }

    public static void translatePreferences(Context context, Object preferenceScreen, int resId, String key) {
        if (impl != null) {
            impl.translateSpecificPreferences(context, preferenceScreen, resId, key);
        }
    }

    public static void setListener(QuarobexListener quarobexListener) {
        listener = quarobexListener;
    }

    /**
     * Marks each text that comes from the data with "[LL] ".
     */
    public static void addQuarobexPrefix(boolean add) {
        markLocalizedStrings = add;
    }

    /**
     * Starts an update now, whatever the interval; the server answers 304 when nothing changed.
     */
    public static void forceReload() {
        impl.getStorage().setLastUpdateTime(0L);
        impl.getDataManager().startUpdate();
    }

    /**
     * @return The locales of the loaded data, empty when none is loaded.
     */
    public static List<QuarobexLocale> getLocales() {
        return impl.getDataManager().getDataSet().getLocaleTable().getLocales();
    }

    /**
     * @return The locale whose strings are used, or the device locale when no data is loaded.
     */
    public static Locale getCurrentLocale() {
        Locale locale = impl.getDataManager().getDataSet().getLocale();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Uses the locale's strings instead of the device's; null goes back to the device locale.
     * Persistent keeps the choice across restarts.
     */
    public static void forceLocale(Locale locale, boolean persistent) {
        if (impl == null || impl.getDataManager() == null) {
            presetLocale = locale;
            presetLocalePersistent = persistent;
        } else {
            impl.setLocale(locale, persistent, true);
        }
    }

    public static boolean isEnabled() {
        return impl != null;
    }

    public static DebugProvider getDebugProvider() {
        return debugProvider;
    }

    /**
     * @return The current data set, or null before the SDK is initialized.
     */
    static QuarobexResources dataSet() {
        return impl == null || impl.getDataManager() == null ? null : impl.getDataManager().getDataSet();
    }
}
