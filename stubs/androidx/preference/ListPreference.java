// Stand-in for androidx.preference's ListPreference: one value out of entryValues (shown as entries), picked in a single-choice dialog.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private CharSequence[] entries, entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = attributes(context, attrs);
        entries = a.getTextArray(at(android.R.attr.entries));
        entryValues = a.getTextArray(at(android.R.attr.entryValues));
        a.recycle();
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public String getValue() {
        return value;
    }

    /** Stores the value, which SharedPreferences listeners hear of. */
    public void setValue(String value) {
        // Always persists and notifies, even for the current value; androidx skips both when the
        // value is unchanged and already set.
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString((String) defaultValue));
    }

    @Override
    protected void onClick() {
        int checked = -1;
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) checked = i;
        }
        // Shown directly as an AlertDialog, not as a dialog fragment of PreferenceFragmentCompat
        // as in androidx.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, checked, (dialog, which) -> {
                    dialog.dismiss();
                    String picked = entryValues[which].toString();
                    if (callChangeListener(picked)) setValue(picked);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
