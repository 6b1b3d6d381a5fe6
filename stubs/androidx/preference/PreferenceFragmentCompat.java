// Stand-in for androidx.preference's PreferenceFragmentCompat: a fragment that inflates preference XML into a PreferenceScreen and shows it as a clickable list.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceScreen screen;
    private RecyclerView listView;
    private final Rows rows = new Rows();

    /** Called from onCreate; sets the screen, usually with setPreferencesFromResource. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes a null rootKey; the library passes the string stored under
        // ARG_PREFERENCE_ROOT in the fragment's arguments, when there is one.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(rows);
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    public RecyclerView getListView() {
        return listView;
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        if (screen != null) screen.rows = null;
        screen = preferenceScreen;
        if (screen != null) screen.rows = rows;
        rows.screen = screen;
        rows.refresh();
    }

    /** Shows the XML's screen, or the screen within it with the key rootKey. */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen root = inflate(preferencesResId, null);
        if (key != null) {
            Preference sub = root.findPreference(key);
            if (!(sub instanceof PreferenceScreen)) throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
            root = (PreferenceScreen) sub;
        }
        setPreferenceScreen(root);
    }

    /** Adds the XML's preferences to the screen shown. */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(inflate(preferencesResId, screen));
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return screen == null ? null : screen.findPreference(key);
    }

    /**
     * Builds the preferences the XML names (short names are androidx.preference classes, others are
     * full class names with a (Context, AttributeSet) constructor); a root PreferenceScreen merges into {@code into}.
     */
    private PreferenceScreen inflate(int resId, PreferenceScreen into) {
        Context context = requireContext();
        PreferenceScreen root = into;
        ArrayList<Preference> open = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (type == XmlPullParser.START_TAG) {
                    Preference preference;
                    if (open.isEmpty() && root != null && parser.getName().equals("PreferenceScreen")) {
                        preference = root;
                    } else {
                        // Every tag is built as a Preference subclass, so intent and extra tags
                        // fail here with the IllegalStateException below; the library's inflater
                        // reads those tags into the enclosing preference instead.
                        String name = parser.getName().contains(".") ? parser.getName() : "androidx.preference." + parser.getName();
                        preference = (Preference) Class.forName(name, true, context.getClassLoader()).getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                        if (open.isEmpty()) root = (PreferenceScreen) preference;
                        else ((PreferenceGroup) open.get(open.size() - 1)).addPreference(preference);
                    }
                    open.add(preference);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate preferences 0x" + Integer.toHexString(resId), e);
        }
        return root;
    }

    /** The list's rows: the visible preferences, with groups opened in place. */
    static final class Rows extends RecyclerView.Adapter<PreferenceViewHolder> {
        private final List<Preference> shown = new ArrayList<>();
        private PreferenceScreen screen;

        void refresh() {
            shown.clear();
            if (screen != null) add(screen);
            notifyDataSetChanged();
        }

        private void add(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (!preference.isVisible()) continue;
                shown.add(preference);
                // Every visible group opens in place, a nested PreferenceScreen included; the
                // library shows a nested screen as a single row that opens that screen when
                // tapped.
                if (preference instanceof PreferenceGroup) add((PreferenceGroup) preference);
            }
        }

        void changed(Preference preference) {
            int position = shown.indexOf(preference);
            if (position >= 0) notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            float dp = context.getResources().getDisplayMetrics().density;
            // Every row gets this one built-in layout; the library inflates each preference's own
            // layout resource.
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight((int) (56 * dp));
            row.setPadding((int) (16 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TextView summary = new TextView(context);
            summary.setId(android.R.id.summary);
            texts.addView(title);
            texts.addView(summary);
            FrameLayout widget = new FrameLayout(context);
            widget.setId(android.R.id.widget_frame);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(widget);
            return new PreferenceViewHolder(row);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder, int position) {
            shown.get(position).onBindViewHolder(holder);
        }
    }
}
