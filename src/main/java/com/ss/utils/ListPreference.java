/*
 * Shows the label of the stored choice as the summary and refreshes it when the row is created or
 * bound, or when the dialog is accepted; when nothing resolves, the summary from construction is
 * restored. The default value is read as raw text from the XML attributes so that lookup can fall
 * back to it before anything is stored. A subclass that returns true from createCustomDialogView
 * gets its own dialog instead: builder preparation is skipped, and onCreateDialogView builds a
 * single-choice list and hands it to getCustomDialogView. A tap on a row dismisses the dialog,
 * stores the value, calls onItemSelected and refreshes the summary.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ss.view.R;

public class ListPreference extends android.preference.ListPreference {

    /**
     * Raw text of the first attribute named defaultValue, or null when there is none; it is only
     * the fallback for getPersistedString in update.
     */
    private String defValue;
    /**
     * Summary as inflated, kept so update can put it back when no stored or default value exists.
     */
    private CharSequence summary;
    
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        retrieveDefaultValue(attrs);
        summary = getSummary();
        // Runs during the superclass-to-subclass construction chain, so an override must not read
        // subclass fields, which are not yet initialized here; title and OK button are cleared
        // because the custom view gets the title through getCustomDialogView and a row tap commits
        // the choice.
        if (createCustomDialogView()) {
            setDialogTitle(null);
            setPositiveButtonText(null);
        }
    }

    /**
     * Matches the attribute name in any namespace and stores the value string as written, without
     * resolving it.
     */
    private void retrieveDefaultValue(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equals("defaultValue")) {
                    defValue = attrs.getAttributeValue(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Uses the first entry whose value equals the stored (or default) string, indexing entries by
     * the same position, so entries must be at least as long as values; with values {"a","b"},
     * entries {"Alpha","Beta"} and stored "b" the summary becomes "Beta", while an unmatched value
     * leaves the summary as it was.
     */
    protected void update() {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        String currValue = getPersistedString(defValue);
        if (values == null || currValue == null) {
            setSummary(summary);
        } else {
            for (int i = 0; i < values.length; i++) {
                if (TextUtils.equals(values[i], currValue)) {
                    setSummary(entries[i]);
                    break;
                }
            }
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

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        // A cancelled dialog leaves the stored value alone, so only an accepted one needs a
        // refresh, and it comes after super so the new value is already persisted.
        if (result) {
            update();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Skipping super keeps the platform's single-choice items out of the builder, so the
        // custom list view is the only content.
        if (!createCustomDialogView()) {
            super.onPrepareDialogBuilder(builder);
        }
    }

    @Override
    protected View onCreateDialogView() {
        if (createCustomDialogView()) {
            final Context ctx = getThemeContext();
            final CharSequence[] entries = getEntries();
            final CharSequence[] entryDescriptions = getEntryDescriptions();
            final CharSequence[] values = getEntryValues();

            final ListView listView = new ListView(ctx);
            listView.setId(android.R.id.list);
            listView.setDividerHeight(0);
            listView.setVerticalFadingEdgeEnabled(true);
            listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
            // Resource id 0 is never inflated because getView builds its own rows, and recycled
            // rows skip the one-time setup.
            listView.setAdapter(new ArrayAdapter<CharSequence>(ctx, 0, entries) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = new CheckableItemView(getContext(), isRadioButtonVisible());
                        convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                    }
                    ((TextView)convertView.findViewById(R.id.text)).setText(entries[position]);
                    // With no descriptions array the description view keeps whatever visibility
                    // the layout gives it.
                    if (entryDescriptions != null) {
                        TextView textDesc = (TextView)convertView.findViewById(R.id.textDesc);
                        if (TextUtils.isEmpty(entryDescriptions[position])) {
                            textDesc.setVisibility(View.GONE);
                        } else {
                            textDesc.setVisibility(View.VISIBLE);
                            textDesc.setText(entryDescriptions[position]);
                        }
                    }
                    return convertView;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The value is written with persistString directly, then onItemSelected sees
                    // it already stored, and update shows its label.
                    getDialog().dismiss();
                    String value = values[position].toString();
                    persistString(value);
                    onItemSelected(value);
                    update();
                }
            });

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Stays -1, leaving no row checked, when nothing is stored or the stored value is not
            // listed; the default value is deliberately not consulted here.
            int position = -1;
            String persistedValue = getPersistedString(null);
            if (persistedValue != null) {
                for (int i = 0; i < values.length; i++) {
                    if (TextUtils.equals(values[i], persistedValue)) {
                        position = i;
                        break;
                    }
                }
            }
            if (position >= 0) {
                listView.setItemChecked(position, true);
            }
            
            int padding = ctx.getResources().getDimensionPixelSize(R.dimen.l_kit_dlg_padding);
            FrameLayout container = new FrameLayout(getContext());
            // Bottom padding is zero, so only the top and sides get the dialog padding.
            container.setPadding(padding, padding, padding, 0);
            container.addView(listView);
            return getCustomDialogView(getTitle(), container);
        } else {
            return super.onCreateDialogView();
        }
    }

    protected Context getThemeContext() {
        return getContext();
    }

    protected boolean createCustomDialogView() {
        return false;
    }

    /**
     * Default returns null, so a subclass that enables the custom dialog is expected to override
     * this and wrap the view with the title.
     */
    protected View getCustomDialogView(CharSequence title, View view) {
        return null;
    }

    protected void onItemSelected(String value) {
    }

    /**
     * When non-null, read by the same index as the entries, and an empty element hides that row's
     * description line.
     */
    protected CharSequence[] getEntryDescriptions() {
        return null;
    }

    protected boolean isRadioButtonVisible() {
        return true;
    }
    
    /**
     * Implements Checkable so the ListView's single-choice state reaches each row through
     * setChecked, which simply forwards to the radio button.
     */
    private static class CheckableItemView extends FrameLayout implements Checkable {

        private RadioButton radioButton;
        
        public CheckableItemView(Context context, boolean radioButtonVisible) {
            super(context);
            inflate(context, R.layout.l_kit_item_icon_text, this);
            View v = getChildAt(0);
            // Horizontal padding is removed because the surrounding container already pads the
            // list.
            v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
            radioButton = (RadioButton) findViewById(R.id.radioButton1);
            // A hidden radio button still holds the checked state, so rows stay Checkable either
            // way.
            if (!radioButtonVisible) {
                radioButton.setVisibility(GONE);
            }
        }
        
        @Override
        public void setChecked(boolean checked) {
            radioButton.setChecked(checked);
        }

        @Override
        public boolean isChecked() {
            return radioButton.isChecked();
        }

        @Override
        public void toggle() {
            radioButton.toggle();
        }
    }
}
