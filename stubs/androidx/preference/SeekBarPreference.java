// Stand-in for androidx.preference's SeekBarPreference: a whole number from min to max, set with a seek bar in its row.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {
    private final int min, max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = attributes(context, attrs);
        // Read from android:min; the library reads min from its own app-namespace attribute and
        // max from android:max.
        min = a.getInt(at(android.R.attr.min), 0);
        max = a.getInt(at(android.R.attr.max), 100);
        a.recycle();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        persistInt(this.value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setEnabled(isEnabled());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move by the user is stored at once; unless updatesContinuously is set, the
                // library stores the value only when the touch ends.
                if (!fromUser) return;
                // The bar shows the value already, so it is stored without rebinding the row under the finger.
                if (callChangeListener(min + progress)) {
                    value = min + progress;
                    persistInt(value);
                } else {
                    seekBar.setProgress(value - min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((ViewGroup) holder.findViewById(android.R.id.widget_frame)).addView(bar, new ViewGroup.LayoutParams((int) (160 * getContext().getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
