// Stand-in for androidx.preference's PreferenceViewHolder: the holder of one preference row.
package androidx.preference;

import android.content.res.ColorStateList;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    final ColorStateList titleColors;

    PreferenceViewHolder(View itemView) {
        super(itemView);
        titleColors = ((android.widget.TextView) itemView.findViewById(android.R.id.title)).getTextColors();
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
