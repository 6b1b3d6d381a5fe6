// Stand-in for androidx.fragment's Fragment: a piece of screen with a view, hosted by a FragmentManager that drives its lifecycle.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    /** The fragment whose onCreateView is running, so FragmentContainerViews in its layout go to its child manager. */
    static Fragment inflating;

    FragmentManager fragmentManager;
    FragmentManager childFragmentManager;
    int containerId;
    String tag;
    View view;

    public final FragmentActivity getActivity() {
        return fragmentManager == null ? null : fragmentManager.getActivity();
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public Context getContext() {
        return getActivity();
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public View getView() {
        return view;
    }

    public final View requireView() {
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        return view;
    }

    public final FragmentManager getChildFragmentManager() {
        // Created on first call even when the fragment is not attached; androidx throws
        // IllegalStateException then.
        if (childFragmentManager == null) childFragmentManager = new FragmentManager(this);
        return childFragmentManager;
    }

    public final String getString(int resId) {
        return requireContext().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return requireContext().getString(resId, formatArgs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    View performCreateView(LayoutInflater inflater, ViewGroup container) {
        Fragment outer = inflating;
        inflating = this;
        try {
            // Saved state is always null here, unlike androidx, which passes any restored state.
            view = onCreateView(inflater, container, null);
        } finally {
            inflating = outer;
        }
        return view;
    }

    void performDestroyView() {
        if (childFragmentManager != null) childFragmentManager.destroyViews();
        // onDestroyView runs only if a view was created; androidx calls it whether or not
        // onCreateView returned one.
        if (view != null) onDestroyView();
        view = null;
    }

    void performDestroy() {
        if (childFragmentManager != null) childFragmentManager.destroyAll();
        onDestroy();
    }
}
