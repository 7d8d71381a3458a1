/*
 * Robolectric tests of the P preference helpers cover three things: reading an int that is stored
 * as text, exporting the activated switch to JSON and importing it back, and refusing a bad import
 * without changing stored values. There is no setup method, so each test writes the keys it later
 * reads.
 */
package com.ss.smarttoggle;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PTest {
    private final Context context = Host.context();

    @Test
    public void getIntReadsTheTextAListPreferenceStores() {
        // With nothing stored, the default 1 comes back; once "2" is stored as a string, getInt
        // parses it.
        assertEquals(1, P.getInt(context, "autoRotate", 1));
        P.setString(context, "autoRotate", "2");
        assertEquals(2, P.getInt(context, "autoRotate", 1));
        P.setString(context, "autoRotate", "12a");
        // "12a" does not parse, and the result is 0, not the caller's default of 1.
        assertEquals(0, P.getInt(context, "autoRotate", 1));
        P.setInt(context, "rotation", 3);
        // A value stored with setInt reads back through the same getInt.
        assertEquals(3, P.getInt(context, "rotation", 0));
    }

    @Test
    public void settingsExportAndImportTheActivatedSwitch() throws Exception {
        P.setBoolean(context, P.KEY_ACTIVATED, true);
        JSONObject exported = P.toJSONObject(context);
        // The export holds just the activated key, written as a JSON boolean.
        assertEquals("{\"activated\":true}", exported.toString());

        P.setBoolean(context, P.KEY_ACTIVATED, false);
        assertTrue(P.fromJSONObject(context, exported));
        assertTrue(P.getBoolean(context, P.KEY_ACTIVATED, false));

        // A key the backup lacks is removed.
        assertTrue(P.fromJSONObject(context, new JSONObject()));
        // After the import, the key is absent from getAll, not stored as false.
        assertNull(P.getPrefs(context).getAll().get(P.KEY_ACTIVATED));
    }

    @Test
    public void aBadImportIsRefusedAndChangesNothing() throws Exception {
        P.setBoolean(context, P.KEY_ACTIVATED, true);
        // A string where a boolean belongs, or a null object, makes fromJSONObject return false,
        // and the stored true survives both attempts.
        assertFalse(P.fromJSONObject(context, new JSONObject("{\"activated\":\"maybe\"}")));
        assertFalse(P.fromJSONObject(context, null));
        assertTrue(P.getBoolean(context, P.KEY_ACTIVATED, false));
    }
}
