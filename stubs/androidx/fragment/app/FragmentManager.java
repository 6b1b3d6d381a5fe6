// Stand-in for androidx.fragment's FragmentManager: holds an activity's (or a fragment's child) fragments and runs their lifecycle at once.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity activity;
    private final Fragment parent;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    boolean stateSaved;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
        this.parent = null;
    }

    FragmentManager(Fragment parent) {
        this.activity = null;
        this.parent = parent;
    }

    FragmentActivity getActivity() {
        return parent != null ? parent.getActivity() : activity;
    }

    public Fragment findFragmentById(int id) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).containerId == id) return fragments.get(i);
        }
        return null;
    }

    public boolean isStateSaved() {
        return parent != null ? parent.fragmentManager.isStateSaved() : stateSaved;
    }

    /** Adds the fragment and creates it; with a container, also creates its view there. */
    void add(Fragment fragment, ViewGroup container, String tag) {
        if (fragment.fragmentManager != null) throw new IllegalStateException("Fragment already added: " + fragment);
        fragment.fragmentManager = this;
        fragment.containerId = container == null ? 0 : container.getId();
        fragment.tag = tag;
        fragments.add(fragment);
        // The lifecycle runs at once inside add, with null saved state; androidx runs it when a
        // transaction executes, asynchronously unless committed with commitNow, and passes any
        // restored state.
        fragment.onCreate(null);
        if (container != null) {
            View view = fragment.performCreateView(LayoutInflater.from(container.getContext()), container);
            if (view != null) {
                container.addView(view);
                fragment.onViewCreated(view, null);
            }
        }
    }

    void remove(Fragment fragment) {
        if (!fragments.remove(fragment)) return;
        fragment.performDestroyView();
        fragment.performDestroy();
        fragment.fragmentManager = null;
        fragment.childFragmentManager = null;
    }

    void destroyViews() {
        for (Fragment fragment : new ArrayList<>(fragments)) fragment.performDestroyView();
    }

    void destroyAll() {
        for (Fragment fragment : new ArrayList<>(fragments)) remove(fragment);
    }
}
