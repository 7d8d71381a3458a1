/*
 * Drives the dialog preferences end to end on a Robolectric PreferenceActivity. Each test builds a
 * preference from attributes, attaches it to the screen and clicks it. It then fetches the newest
 * dialog, edits its views, presses OK and reads the default shared preferences. The tests cover
 * integer clamping and intervals, dip values shown in pixels but stored in dp, text with a hint
 * and a fallback summary, a single-choice list with a custom dialog view, and a multi-select list
 * stored as a JSON array. dialog and ok idle the main looper before fetching and after clicking,
 * so work the dialog posts has run before the checks.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ss.view.R;
import com.ss.view.Tuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /** A settings screen of the caller's. */
    public static class Screen extends PreferenceActivity {
    }

    private final PreferenceActivity activity = Robolectric.buildActivity(Screen.class).setup().get();
    private final PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);

    /**
     * Sets the key, a title built from the key and a string default value, the three attributes
     * most tests need.
     */
    private AttributeSet attrs(String key, String defaultValue) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key)
                .addAttribute(android.R.attr.title, "Title of " + key)
                .addAttribute(android.R.attr.defaultValue, defaultValue).build();
    }

    /**
     * Adding the preference to the screen attaches it to the activity's PreferenceManager, which
     * it needs to persist and read its value.
     */
    private <T extends Preference> T add(T preference) {
        screen.addPreference(preference);
        return preference;
    }

    private static AlertDialog dialog() {
        // Idled first so the dialog shown by onClick has been created and is the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editValue)).setText(text);
        ok(dialog);
    }

    @Test
    public void anIntegerIsTypedOrTunedAndKeptInRange() {
        IntegerPreference size = add(new IntegerPreference(activity, attrs("size", "40")));
        // A range of 10 to 90 with interval 0, so the step is worked out from the range.
        size.init(10, 90, 0);
        size.onClick();
        AlertDialog dialog = dialog();
        assertEquals("40", ((EditText) dialog.findViewById(R.id.editValue)).getText().toString());
        Tuner tuner = dialog.findViewById(R.id.tuner);
        tuner.setPosition(60);
        assertEquals("60", ((EditText) dialog.findViewById(R.id.editValue)).getText().toString());
        // The decimal is cut to 75, and the summary shows the number followed by a space.
        type(dialog, "75.8");
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(activity).getInt("size", 0));
        assertEquals("75 ", size.getSummary().toString());

        size.onClick();
        // A value above the range is clamped to the maximum, 90.
        type(dialog(), "500");
        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(activity).getInt("size", 0));
        size.onClick();
        // Text that is not a number stores the minimum, 10.
        type(dialog(), "-");
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("size", 0));
    }

    @Test
    public void anIntervalOfZeroIsWorkedOutFromTheRange() {
        IntegerPreference size = new IntegerPreference(activity);
        // Each row holds min, max and the expected interval; the 0..100 row passes an explicit 3,
        // which is kept, while the other rows pass 0.
        int[][] cases = {{0, 10, 1}, {0, 140, 5}, {0, 1300, 60}, {0, 5140, 250}, {0, 100, 3}};
        for (int[] c : cases) {
            size.init(c[0], c[1], c[1] == 100 ? 3 : 0);
            assertEquals(c[1] + "", c[2], size.getInterval());
        }
        size.init(0, 150, 0);
        // suggestInterval for 0..150 gives 20, a separate figure from the intervals checked above.
        assertEquals(20, size.suggestInterval());
    }

    @Test
    public void aDipValueIsShownInPixelsAndStoredInDpWithItsTunerStepping() {
        // The default is 8 dp, and density converts it to the pixels the field shows.
        DipPreference dip = add(new DipPreference(activity, attrs("gap", "8.0")));
        dip.init(0, 100, 0);
        dip.onClick();
        AlertDialog dialog = dialog();
        float density = activity.getResources().getDisplayMetrics().density;
        EditText edit = dialog.findViewById(R.id.editValue);
        assertEquals(String.valueOf((int) (8 * density)), edit.getText().toString());
        Tuner tuner = dialog.findViewById(R.id.tuner);
        // Made focusable and focused so the tuner takes the key as a focused view would.
        tuner.setFocusable(true);
        tuner.requestFocus();
        // At density 1 the field shows 8, and one step right gives (8 / 5 + 1) * 5 = 10.
        tuner.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The step worked out from 0..100 is 5: the key moves to the next tick.
        assertEquals(String.valueOf(((int) (8 * density) / 5 + 1) * 5), edit.getText().toString());
        // The pixels typed for 20 dp are stored back as 20 dp.
        type(dialog, String.valueOf((int) (20 * density)));
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("gap", 0), 0.01);
    }

    @Test
    public void editTextStoresTheTextAndEmptyBringsBackTheSummary() {
        EditTextPreference name = add(new EditTextPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "name").addAttribute(android.R.attr.summary, "Not set")
                .addAttribute(android.R.attr.hint, "Your name").build()) {
        });
        name.onClick();
        AlertDialog dialog = dialog();
        assertEquals("Your name", ((EditText) dialog.findViewById(R.id.editValue)).getHint().toString());
        type(dialog, "Ada");
        assertEquals("Ada", PreferenceManager.getDefaultSharedPreferences(activity).getString("name", null));
        assertEquals("Ada", name.getSummary().toString());
        name.onClick();
        // Empty text removes the key, and the summary falls back to the attribute's Not set.
        type(dialog(), "");
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("name", null));
        assertEquals("Not set", name.getSummary().toString());
    }

    /**
     * Parallel arrays: ENTRIES[i] is the label shown for VALUES[i].
     */
    private static final CharSequence[] ENTRIES = {"Small", "Medium", "Large"};
    private static final CharSequence[] VALUES = {"s", "m", "l"};

    @Test
    public void aCustomListDialogPicksAndClosesOnATap() {
        ListPreference list = add(new ListPreference(activity, attrs("size", "m")) {
            // Returning true, with the view passed through unchanged, leaves the plain list as the
            // dialog's content.
            @Override
            protected boolean createCustomDialogView() {
                return true;
            }

            @Override
            protected View getCustomDialogView(CharSequence title, View view) {
                return view;
            }
        });
        list.setEntries(ENTRIES);
        list.setEntryValues(VALUES);
        list.setPersistent(true);
        list.performClick(screen);
        ShadowLooper.idleMainLooper();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(3, rows.getCount());
        // The default m is row 1, so that row starts checked.
        assertEquals(1, rows.getCheckedItemPosition());
        ViewGroup host = new FrameLayout(activity);
        // Tapping row 2 alone must store l, update the summary and close the dialog, with no OK
        // press.
        rows.performItemClick(rows.getAdapter().getView(2, null, host), 2, 2);
        assertEquals("l", PreferenceManager.getDefaultSharedPreferences(activity).getString("size", null));
        assertEquals("Large", list.getSummary().toString());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void multiSelectStoresAJsonArrayInEntryOrder() {
        MultiSelectListPreference multi = add(new MultiSelectListPreference(activity, attrs("sizes", "[]")));
        multi.setEntries(ENTRIES);
        multi.setEntryValues(VALUES);
        // The stored array holds x, which is not an entry value, and lists l before s.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sizes", "[\"l\",\"x\",\"s\"]").commit();
        multi.onClick();
        AlertDialog dialog = dialog();
        ListView rows = (ListView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // x is ignored; only s and l, rows 0 and 2, start checked.
        assertTrue(rows.isItemChecked(0) && !rows.isItemChecked(1) && rows.isItemChecked(2));
        rows.setItemChecked(1, true);
        rows.setItemChecked(2, false);
        ok(dialog);
        // The values are saved in entry order, s before m, not in the order they were stored or
        // checked.
        assertEquals("[\"s\",\"m\"]", PreferenceManager.getDefaultSharedPreferences(activity).getString("sizes", null));
        assertEquals("Small, Medium", multi.getSummary().toString());
    }
}
