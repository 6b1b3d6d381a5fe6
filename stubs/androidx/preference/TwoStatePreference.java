// Stand-in for androidx.preference's TwoStatePreference: an on/off preference (a boolean) that a tap toggles, shown with a check widget.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    /** The widget that shows the state. */
    abstract CompoundButton createWidget(Context context);

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setChecked(getPersistedBoolean(defaultValue == null ? false : (Boolean) defaultValue));
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) setChecked(newValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        CompoundButton widget = createWidget(getContext());
        // No summaryOn or summaryOff here, so the summary stays the same in both states; the
        // library class switches between them.
        widget.setChecked(checked);
        widget.setClickable(false);
        widget.setFocusable(false);
        widget.setEnabled(isEnabled());
        ((ViewGroup) holder.findViewById(android.R.id.widget_frame)).addView(widget);
    }
}
