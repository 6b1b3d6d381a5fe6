// Stand-in for androidx.preference's Preference: a settings row made from preference XML, kept under its key in the default SharedPreferences.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Arrays;

public class Preference {
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    /** The android: attributes the preference XML may give, sorted as obtainStyledAttributes wants them. */
    private static final int[] ATTRS = {android.R.attr.key, android.R.attr.title, android.R.attr.summary, android.R.attr.defaultValue,
            android.R.attr.enabled, android.R.attr.selectable, android.R.attr.persistent, android.R.attr.entries, android.R.attr.entryValues,
            android.R.attr.max, android.R.attr.min};

    static {
        Arrays.sort(ATTRS);
    }

    private final Context context;
    private final String key;
    private CharSequence title, summary;
    private boolean enabled, visible = true;
    private final boolean selectable, persistent;
    private final Object defaultValue;
    private int widgetLayout;
    PreferenceGroup parent;
    private OnPreferenceClickListener clickListener;
    private OnPreferenceChangeListener changeListener;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = attributes(context, attrs);
        key = a.getString(at(android.R.attr.key));
        title = a.getText(at(android.R.attr.title));
        summary = a.getText(at(android.R.attr.summary));
        enabled = a.getBoolean(at(android.R.attr.enabled), true);
        selectable = a.getBoolean(at(android.R.attr.selectable), true);
        persistent = a.getBoolean(at(android.R.attr.persistent), true);
        defaultValue = a.hasValue(at(android.R.attr.defaultValue)) ? onGetDefaultValue(a, at(android.R.attr.defaultValue)) : null;
        a.recycle();
    }

    public Preference(Context context) {
        this(context, null);
    }

    /** The XML's attributes; read one with at(android.R.attr.x), then recycle. */
    static TypedArray attributes(Context context, AttributeSet attrs) {
        return context.obtainStyledAttributes(attrs, ATTRS);
    }

    static int at(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    /** False also when a group holding it is disabled. */
    public boolean isEnabled() {
        return enabled && (parent == null || parent.isEnabled());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyHierarchyChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyHierarchyChanged();
    }

    public void setWidgetLayoutResource(int widgetLayoutResId) {
        widgetLayout = widgetLayoutResId;
        notifyChanged();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    /** Asks the change listener whether the user's new value is to be taken. */
    public boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The default value from the XML; subclasses read it in their own type. */
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    /** Loads the stored value, or takes defaultValue (and stores it) when none is stored yet. */
    protected void onSetInitialValue(Object defaultValue) {
    }

    /** Called when it joins a group: sets the initial value as onSetInitialValue says. */
    void attach(PreferenceGroup parent) {
        this.parent = parent;
        boolean stored = shouldPersist() && getSharedPreferences().contains(key);
        if (stored || defaultValue != null) onSetInitialValue(stored ? null : defaultValue);
    }

    protected boolean shouldPersist() {
        return persistent && key != null;
    }

    protected void persistString(String value) {
        if (shouldPersist()) getSharedPreferences().edit().putString(key, value).apply();
    }

    protected String getPersistedString(String defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getString(key, defaultReturnValue) : defaultReturnValue;
    }

    protected void persistBoolean(boolean value) {
        if (shouldPersist()) getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getBoolean(key, defaultReturnValue) : defaultReturnValue;
    }

    protected void persistInt(int value) {
        if (shouldPersist()) getSharedPreferences().edit().putInt(key, value).apply();
    }

    protected int getPersistedInt(int defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getInt(key, defaultReturnValue) : defaultReturnValue;
    }

    /** A tap on its row: onClick (a two-state one toggles, a list one asks), then the click listener. */
    void performClick() {
        if (!isEnabled() || !selectable) return;
        onClick();
        if (clickListener != null) clickListener.onPreferenceClick(this);
    }

    protected void onClick() {
    }

    /** Shows it in a row of the list: title, summary, the widget frame (android.R.id.widget_frame) and taps. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        titleView.setText(title);
        titleView.setTextColor(holder.titleColors);
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        ViewGroup widget = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        widget.removeAllViews();
        if (widgetLayout != 0) LayoutInflater.from(context).inflate(widgetLayout, widget);
        holder.itemView.setOnClickListener(selectable ? v -> performClick() : null);
        holder.itemView.setClickable(selectable);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setLongClickable(false);
        setEnabled(holder.itemView, isEnabled());
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setEnabled(((ViewGroup) view).getChildAt(i), enabled);
        }
    }

    /** Shows the new value in its row. */
    protected void notifyChanged() {
        PreferenceFragmentCompat.Rows rows = rows();
        if (rows != null) rows.changed(this);
    }

    /** Lays the list out anew (what shows, and how). */
    protected void notifyHierarchyChanged() {
        PreferenceFragmentCompat.Rows rows = rows();
        if (rows != null) rows.refresh();
    }

    private PreferenceFragmentCompat.Rows rows() {
        Preference root = this;
        while (root.parent != null) root = root.parent;
        return root instanceof PreferenceScreen ? ((PreferenceScreen) root).rows : null;
    }
}
