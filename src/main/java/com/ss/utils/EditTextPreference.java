/*
 * Edits one string in a dialog and shows the saved text as the summary, or the XML summary when
 * nothing is saved. A click opens an AlertDialog with an EditText filled with the saved value and
 * the hint attribute; OK persists the text and refreshes the summary. Subclasses can adjust the
 * EditText, the dialog's theme context and the dialog builder through three protected hooks.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.view.R;

public abstract class EditTextPreference extends Preference {

    private CharSequence summary, hint;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Kept as the fallback summary before update replaces it with the saved string.
        summary = getSummary();

        // attrs must not be null here; the first attribute named hint wins.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("hint")) {
                hint = attrs.getAttributeValue(i);
                break;
            }
        }
    }

    protected void update () {
        String s = getPersistedString(null);
        if (s != null)
            setSummary(s);
        else
            setSummary(summary);
    }

    @Override
    protected View onCreateView (ViewGroup parent) {
        // The summary is refreshed both when the view is created and each time it is bound, so it
        // follows the stored value.
        update();
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView (View view) {
        super.onBindView(view);
        update();
    }

    @Override
    protected void onClick () {
        View edit = View.inflate(getThemeContext(), R.layout.l_kit_dlg_edit_text, null);
        final EditText editValue = edit.findViewById(R.id.editValue);
        editValue.setText(getPersistedString(null));
        editValue.setHint(hint);

        onInitializeEditText(editValue);

        AlertDialog.Builder builder = getAlertDialogBuilder(getTitle(), edit);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                String s = editValue.getText().toString();
                // An empty entry stores null, so the summary goes back to the XML one instead of
                // showing nothing.
                persistString(s.length() == 0 ? null : s);
                update();
            }
        });
        // Cancel just closes the dialog; nothing is saved.
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    protected void onInitializeEditText (EditText editText) {

    }

    protected Context getThemeContext () {
        return getContext();
    }

    protected AlertDialog.Builder getAlertDialogBuilder (CharSequence title, View view) {
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view);
    }
}
