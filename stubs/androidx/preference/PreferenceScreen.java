// Stand-in for androidx.preference's PreferenceScreen: the root of a preference hierarchy, shown by a PreferenceFragmentCompat (screens within it show inline).
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {
    /** The list showing it, if any. */
    PreferenceFragmentCompat.Rows rows;

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
