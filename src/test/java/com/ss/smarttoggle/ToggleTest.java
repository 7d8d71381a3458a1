/*
 * Checks that Toggle saves and loads per-app settings, and that the overridden set of app names
 * decides whether a saved file's modes are used. setUp starts from Host.newProcess, loads the
 * overridden list, turns auto-rotate on and sets the music volume to 6. Defaults that take the
 * device's current state can then be compared with known values. Tests write raw JSON with short
 * keys to cover partial, malformed and non-overridden files, and the last test reloads the list
 * after a new process to check that it persists.
 */
package com.ss.smarttoggle;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToggleTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        context = Host.context();
        // Loaded after the fresh host and before any setOverridden or isOverridden call in the
        // tests.
        Toggle.loadOverriddenList(context);
        // Later assertions expect these two device values whenever a setting's value comes from
        // the device: autoRotateOn true and a media volume of 6.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
    }

    private void write(String name, String text) {
        U.saveString(text, new File(context.getFilesDir(), name));
    }

    @Test
    public void anOverriddenAppLoadsWhatItSaved() {
        Toggle saved = new Toggle();
        saved.autoRotate = Toggle.SET;
        saved.autoRotateOn = false;
        saved.userRotation = 2;
        saved.wifi = Toggle.SET;
        saved.wifiOn = true;
        saved.bluetooth = Toggle.KEEP;
        saved.adaptiveBrightness = Toggle.SET;
        saved.brightnessValue = 40;
        saved.mediaVolumeLevel = Toggle.SET;
        saved.mediaVolumeLevelValue = 3;
        saved.keepScreenOn = true;
        saved.save(context, "app");
        // Only an overridden app loads the saved modes; the next test shows what a file gives
        // without this.
        Toggle.setOverridden(context, "app", true);

        Toggle loaded = Toggle.load(context, "app");
        assertEquals(Toggle.SET, loaded.autoRotate);
        assertFalse(loaded.autoRotateOn);
        assertEquals(2, loaded.userRotation);
        assertTrue(loaded.wifiOn);
        assertEquals(Toggle.KEEP, loaded.bluetooth);
        assertEquals(40, loaded.brightnessValue);
        assertEquals(3, loaded.mediaVolumeLevelValue);
        assertTrue(loaded.keepScreenOn);
    }

    @Test
    public void anAppThatIsNotOverriddenTakesTheDefaultsAndOnlyItsRestoreValues() {
        // These keys win over the file's a:1 and a0:false, since this app is not overridden.
        P.setString(context, P.KEY_AUTO_ROTATE, "2");
        P.setBoolean(context, P.KEY_AUTO_ROTATE_ON, true);
        // Of this file, only the kept media volume 9 is expected to survive; its m mode and k:true
        // are not.
        write("app", "{\"a\":1,\"a0\":false,\"m\":2,\"m0\":9,\"k\":true,\"w\":0,\"b\":0,\"ab\":0}");

        Toggle loaded = Toggle.load(context, "app");
        // Set from the Home tab, not the file.
        assertEquals(Toggle.SET, loaded.autoRotate);
        assertTrue(loaded.autoRotateOn);
        // The default Restore takes the value the file kept.
        assertEquals(Toggle.RESTORE, loaded.mediaVolumeLevel);
        assertEquals(9, loaded.mediaVolumeLevelValue);
        assertFalse(loaded.keepScreenOn);
    }

    @Test
    public void aMissingOrMalformedFileGivesTheDefaultsWithTheCurrentState() {
        // One overridden name with unreadable JSON and one name with no file must both give the
        // same defaults plus the state from setUp.
        write("broken", "{not json");
        Toggle.setOverridden(context, "broken", true);
        for (String name : new String[]{"missing", "broken"}) {
            Toggle loaded = Toggle.load(context, name);
            assertEquals(Toggle.RESTORE, loaded.autoRotate);
            assertTrue(loaded.autoRotateOn);
            assertEquals(Toggle.KEEP, loaded.wifi);
            assertEquals(6, loaded.mediaVolumeLevelValue);
        }
    }

    @Test
    public void aMissingModeStopsLoadingAndLaterSettingsKeepTheirDefaults() {
        // There is no b key, so bluetooth stays RESTORE, and the ab:2 after it is not applied,
        // which leaves adaptiveBrightness at KEEP.
        write("app", "{\"a\":0,\"w\":2,\"w0\":true,\"ab\":2}");
        Toggle.setOverridden(context, "app", true);

        Toggle loaded = Toggle.load(context, "app");
        assertEquals(Toggle.KEEP, loaded.autoRotate);
        assertTrue(loaded.wifiOn);
        assertEquals(Toggle.RESTORE, loaded.bluetooth);
        assertEquals(Toggle.KEEP, loaded.adaptiveBrightness);
    }

    @Test
    public void keepSavesNoValueAndRetrieveCapturesOnlyRestore() throws Exception {
        Toggle toggle = Toggle.load(context, "app");
        // Fills the RESTORE settings from the device: here rotation on and volume 6, both from
        // setUp.
        toggle.retrieve(context);
        assertTrue(toggle.autoRotateOn);
        assertEquals(6, toggle.mediaVolumeLevelValue);

        toggle.mediaVolumeLevel = Toggle.KEEP;
        // With media volume at KEEP only its mode is written, while auto-rotate, still RESTORE,
        // keeps its captured value.
        toggle.save(context, "app");
        String text = U.loadString(new File(context.getFilesDir(), "app"));
        assertTrue(text.contains("\"m\":0"));
        assertFalse(text.contains("\"m0\""));
        assertTrue(text.contains("\"a0\":true"));
    }

    @Test
    public void theOverriddenListOutlivesTheProcess() throws Exception {
        Toggle.setOverridden(context, "one", true);
        Toggle.setOverridden(context, "two", true);
        // Removing one name must leave the other in the persisted list.
        Toggle.setOverridden(context, "one", false);

        Host.newProcess();
        Toggle.loadOverriddenList(context);
        assertFalse(Toggle.isOverridden("one"));
        // The lookup uses a StringBuilder, so it must match by content rather than by String
        // identity.
        assertTrue(Toggle.isOverridden(new StringBuilder("two")));
    }
}
