// Stand-in for androidx.fragment's FragmentActivity: an Activity with a FragmentManager whose state follows the activity's.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    /**
     * Here start only clears the saved-state flag, whereas androidx's FragmentActivity also moves
     * its fragments to started.
     */
    @Override
    protected void onStart() {
        fragments.stateSaved = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        fragments.stateSaved = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        fragments.stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        fragments.stateSaved = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        fragments.destroyAll();
        super.onDestroy();
    }
}
