// Stand-in for androidx.appcompat's PopupMenu: hands on to the framework's PopupMenu, which can show item icons.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu popup;

    public PopupMenu(Context context, View anchor) {
        popup = new android.widget.PopupMenu(context, anchor);
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(listener == null ? null : listener::onMenuItemClick);
    }

    /** Shows the items' icons beside their titles. */
    public void setForceShowIcon(boolean forceShowIcon) {
        popup.setForceShowIcon(forceShowIcon);
    }

    public void show() {
        popup.show();
    }
}
