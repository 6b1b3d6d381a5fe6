// Stand-in for androidx.preference's PreferenceCategory: a titled group of preferences; its row is a heading in the accent colour.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        ((TextView) holder.findViewById(android.R.id.title)).setTextColor(a.getColor(0, holder.titleColors.getDefaultColor()));
        a.recycle();
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
    }
}
