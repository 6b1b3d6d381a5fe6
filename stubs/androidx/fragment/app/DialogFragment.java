// Stand-in for androidx.fragment's DialogFragment: a fragment shown in its own Dialog; show() runs its lifecycle, dismissing the dialog ends it.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0;

    private int theme;
    private boolean cancelable = true;
    private Dialog dialog;

    public void setStyle(int style, int theme) {
        this.theme = theme;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme());
    }

    /** Creates the dialog and the view and shows them; throws IllegalStateException once the host's state is saved. */
    public void show(FragmentManager manager, String tag) {
        if (manager.isStateSaved()) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        manager.add(this, null, tag);
        Dialog created = onCreateDialog(null);
        dialog = created;
        created.setCancelable(cancelable);
        created.setOnDismissListener(this);
        View view = performCreateView(LayoutInflater.from(created.getContext()), null);
        if (view != null) onViewCreated(view, null);
        if (dialog != created) return; // dismissed while its view was set up
        if (view != null) created.setContentView(view);
        created.show();
    }

    public void dismiss() {
        Dialog shown = dialog;
        if (shown == null) return;
        shown.setOnDismissListener(null);
        shown.dismiss();
        onDismiss(shown);
    }

    @Override
    void performDestroyView() {
        Dialog shown = dialog;
        dialog = null;
        if (shown != null) {
            shown.setOnDismissListener(null);
            shown.dismiss();
        }
        super.performDestroyView();
    }

    /** Called when the dialog goes (dismiss(), back or a touch outside); removes the fragment, so its view and the fragment end. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog != this.dialog) return;
        this.dialog = null;
        if (fragmentManager != null) fragmentManager.remove(this);
    }
}
