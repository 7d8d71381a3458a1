/*
 * Builds an HTuner and a VTuner on a 0 to 100 range with a step of 5, starting at 50, and drives
 * them by drags, arrow keys, setPosition and the typed-value dialog a tap opens. Every position
 * the listener reports is appended to changes, so its last entry is the latest value.
 */
package com.ss.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    private final List<Float> changes = new ArrayList<>();

    /**
     * Each tuner is shown and focused at 50 before a test acts, so drags and keys start from one
     * known value.
     */
    private <T extends Tuner> T tuner(T tuner) {
        tuner.setId(View.generateViewId());
        tuner.setFocusable(true);
        tuner.setRange(0, 100, 5);
        tuner.setPosition(50);
        tuner.setOnPositionChangeListener((t, position) -> changes.add(position));
        KitHost.show(tuner);
        tuner.requestFocus();
        return tuner;
    }

    /**
     * Calls onKeyDown directly, so the key reaches the tuner without window dispatch.
     */
    private static void key(Tuner tuner, int code) {
        tuner.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void dragAndKeysSetTheValueOnTicks() {
        HTuner h = tuner(new HTuner(KitHost.activity()));
        float y = h.getHeight() - 5;
        // Ending at 0.26 of the width near the bottom edge, the value lands on 25, a multiple of
        // the step of 5.
        KitHost.drag(h, h.getWidth() / 2f, y, h.getWidth() * 0.3f, y, h.getWidth() * 0.26f, y);
        assertEquals(25, h.getPosition(), 0);
        // One right press adds a step, 25 to 30; setPosition(-20) clamps to 0 and a left press at
        // 0 stays there.
        key(h, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(30, h.getPosition(), 0);
        h.setPosition(-20);
        assertEquals(0, h.getPosition(), 0);
        key(h, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, h.getPosition(), 0);

        VTuner v = tuner(new VTuner(KitHost.activity()));
        float x = v.getWidth() - 5;
        // The vertical drag ends at 0.9 of the height and gives 90, so the value grows downward.
        // Up takes a step off, 90 to 85, and four presses down go 90, 95, 100, 100, stopping at
        // the top of the range.
        KitHost.drag(v, x, v.getHeight() / 2f, x, v.getHeight() * 0.85f, x, v.getHeight() * 0.9f);
        assertEquals(90, v.getPosition(), 0);
        key(v, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(85, v.getPosition(), 0);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN);
        key(v, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(100, v.getPosition(), 0);
        // The listener hears every change, the last one included.
        assertEquals(100f, changes.get(changes.size() - 1), 0);
    }

    /**
     * Fills the latest dialog's value field, presses its positive button and lets 10 ms pass for
     * what that posts.
     */
    private static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editValue)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitHost.pass(10);
    }

    @Test
    public void aTapOpensTheTypedEntryThatIgnoresBadInput() {
        HTuner h = tuner(new HTuner(KitHost.activity()));
        float y = h.getHeight() - 5;
        // Pressing and lifting at one point, x 100, is a tap: it opens the dialog filled with the
        // current value, 50. Then 42.5 is kept as typed though off the step, "lots" leaves 42.5,
        // and 250 clamps to 100.
        KitHost.drag(h, 100, y);
        KitHost.pass(10);
        EditText edit = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editValue);
        assertEquals("50", edit.getText().toString());
        type("42.5");
        assertEquals(42.5f, h.getPosition(), 0);

        h.performClick();
        KitHost.pass(10);
        type("lots");
        assertEquals(42.5f, h.getPosition(), 0);
        h.performClick();
        KitHost.pass(10);
        type("250");
        assertEquals(100, h.getPosition(), 0);

        // Outside an activity's views there is nothing to edit.
        ShadowAlertDialog.reset();
        // A tuner built on the application, not an activity, opens no dialog when clicked.
        HTuner loose = new HTuner(RuntimeEnvironment.getApplication());
        loose.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
