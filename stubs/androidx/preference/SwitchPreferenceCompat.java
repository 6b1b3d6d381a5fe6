// Stand-in for androidx.preference's SwitchPreferenceCompat: a two-state preference shown with a switch.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SwitchPreferenceCompat extends TwoStatePreference {
    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton createWidget(Context context) {
        return new Switch(context);
    }
}
