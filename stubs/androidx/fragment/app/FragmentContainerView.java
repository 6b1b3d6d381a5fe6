// Stand-in for androidx.fragment's FragmentContainerView: a FrameLayout that, declared in a layout with android:name, creates that fragment in it as the layout inflates.
package androidx.fragment.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FragmentContainerView extends FrameLayout {
    public FragmentContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String name = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
        if (name == null) return;
        // In a fragment's layout the fragment goes to that fragment's child manager, else to the activity's.
        FragmentManager manager = Fragment.inflating != null ? Fragment.inflating.getChildFragmentManager() : activityOf(context).getSupportFragmentManager();
        try {
            manager.add((Fragment) Class.forName(name, true, context.getClassLoader()).getConstructor().newInstance(), this, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate fragment " + name, e);
        }
    }

    private static FragmentActivity activityOf(Context context) {
        while (!(context instanceof FragmentActivity)) context = ((ContextWrapper) context).getBaseContext();
        return (FragmentActivity) context;
    }
}
