// Stand-in for androidx.preference's CheckBoxPreference: a two-state preference shown with a check box.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxPreference extends TwoStatePreference {
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton createWidget(Context context) {
        return new CheckBox(context);
    }
}
