/*
 * Stores several choices as one persisted string holding a JSON array of entry values, and shows
 * the labels of the stored values joined by commas as the summary. onClick replaces the platform
 * dialog with an AlertDialog from getAlertDialogBuilder containing a multiple-choice list
 * pre-checked from the stored array. OK collects the checked values in entry order, persists them
 * and refreshes the summary; Cancel only closes the dialog.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.view.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiSelectListPreference extends android.preference.ListPreference {

    /**
     * Summary as inflated, restored when the stored array is empty or there are no entry values.
     */
    private CharSequence summary;
    
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        summary = getSummary();
    }

    /**
     * Walks the stored array in its own order and appends the label of every entry with an equal
     * value, so stored ["b","a"] with values {"a","b"} and entries {"Alpha","Beta"} gives "Beta,
     * Alpha"; a non-empty array with no matches yields an empty summary, and unparsable text
     * leaves the summary untouched.
     */
    protected void update() {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        try {
            JSONArray currValue = new JSONArray(getPersistedString("[]"));
            StringBuilder summary = new StringBuilder();
            if (values != null && currValue.length() > 0) {
                for (int k = 0; k < currValue.length(); k++) {
                    String curr = currValue.getString(k);
                    for (int i = 0; i < values.length; i++) {
                        if (TextUtils.equals(values[i], curr)) {
                            if (summary.length() > 0) {
                                summary.append(", ");
                            }
                            summary.append(entries[i]);
                        }
                    }
                }
                setSummary(summary.toString());
            } else {
                setSummary(this.summary);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        update();
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        update();
    }

    /**
     * Overriding onClick means the inherited ListPreference dialog is never shown for this
     * preference.
     */
    @Override
    protected void onClick() {
        final Context ctx = getThemeContext();
        final CharSequence[] entries = getEntries();
        final CharSequence[] values = getEntryValues();

        final ListView listView = new ListView(ctx);
        listView.setDividerHeight(0);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setAdapter(new ArrayAdapter<CharSequence>(ctx, 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new CheckableItemView(getContext());
                    convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                }
                ((TextView)convertView.findViewById(R.id.text)).setText(entries[position]);
                return convertView;
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // For each entry, one matching stored value is enough to check it; if parsing fails
        // partway, rows checked before the failure stay checked.
        try {
            JSONArray currValue = new JSONArray(getPersistedString("[]"));
            for (int i = 0; i < values.length; i++) {
                for (int k = 0; k < currValue.length(); k++) {
                    String curr = currValue.getString(k);
                    if (TextUtils.equals(curr, values[i])) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }
        
        int padding = ctx.getResources().getDimensionPixelSize(R.dimen.l_kit_dlg_padding);
        FrameLayout container = new FrameLayout(getContext());
        container.setPadding(padding, padding, padding, 0);
        container.addView(listView);
        // The builder comes from an overridable hook, so a subclass can change the dialog's look
        // while these buttons are still added here.
        AlertDialog.Builder builder = getAlertDialogBuilder(getTitle(), container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the ListView's own check states, not the row views, and walks entries in
                // order, so checking c and then a among {"a","b","c"} stores ["a","c"].
                JSONArray value = new JSONArray();
                for (int i = 0; i < values.length; i++) {
                    if (listView.isItemChecked(i)) {
                        value.put(values[i].toString());
                    }
                }
                persistString(value.toString());
                update();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    protected Context getThemeContext() {
        return getContext();
    }

    protected AlertDialog.Builder getAlertDialogBuilder(CharSequence title, View view) {
        return new AlertDialog.Builder(getContext()).setTitle(title).setView(view);
    }

    /**
     * Implements Checkable so the ListView can show its multiple-choice state in each row's
     * checkbox.
     */
    private static class CheckableItemView extends FrameLayout implements Checkable {

        private CheckBox checkBox;
        
        public CheckableItemView(Context context) {
            super(context);
            inflate(context, R.layout.l_kit_item_icon_text_check, this);
            View v = getChildAt(0);
            // Horizontal padding is removed because the container around the list already provides
            // it.
            v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
            checkBox = (CheckBox) findViewById(R.id.checkBox1);
        }
        
        @Override
        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }

        @Override
        public boolean isChecked() {
            return checkBox.isChecked();
        }

        @Override
        public void toggle() {
            checkBox.toggle();
        }
        
    }
}
