// Stand-in for androidx.preference's EditTextPreference: a text value edited in a dialog.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {
    private String text;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        persistString(text);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setText(getPersistedString((String) defaultValue));
    }

    @Override
    protected void onClick() {
        EditText editText = new EditText(getContext());
        editText.setText(text);
        // Shown straight from onClick as an AlertDialog; androidx shows it through the hosting
        // PreferenceFragmentCompat as a dialog fragment.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newText = editText.getText().toString();
                    if (callChangeListener(newText)) setText(newText);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
