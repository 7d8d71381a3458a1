/*
 * Checks the result plumbing shared by MyActivity and MyPreferenceActivity. Each test builds one
 * subclass whose onActivityResultEx() records into the shared calls list. It then starts PICK with
 * and without a callback and feeds results back through Robolectric's receiveResult(). The order
 * of the recorded strings shows who got each result.
 */
package com.ss.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperActivitiesTest {
    /**
     * Static so the nested activities can reach it; each test clears it first, since the list
     * outlives a test.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Screen extends MyActivity {
        @Override
        protected boolean onActivityResultEx(int requestCode, int resultCode, Intent data) {
            calls.add("ex " + requestCode);
            return true;
        }
    }

    public static class Settings extends MyPreferenceActivity {
        @Override
        protected boolean onActivityResultEx(int requestCode, int resultCode, Intent data) {
            calls.add("ex " + requestCode);
            return true;
        }
    }

    private static final Intent PICK = new Intent(Intent.ACTION_PICK);

    private static HelperActivity.OnActivityResult callback(HelperActivity expected) {
        // The callback also checks that it is handed the very activity that started the request.
        return (activity, requestCode, resultCode, data) -> {
            assertSame(expected, activity);
            calls.add("callback " + requestCode + " " + resultCode + " " + data.getStringExtra("name"));
        };
    }

    @Test
    public void aResultGoesOnceToItsCallbackThenToTheActivity() {
        calls.clear();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertSame(screen, screen.getActivity());
        screen.startActivityForResult(PICK, 5, callback(screen));
        assertTrue(screen.isWaitingActivityForResult());

        // RESULT_OK is -1, which is why the expected entry reads "callback 5 -1 Ada".
        shadowOf(screen).receiveResult(PICK, Activity.RESULT_OK, new Intent().putExtra("name", "Ada"));
        assertFalse(screen.isWaitingActivityForResult());
        // With no callback, the result reaches onActivityResultEx(), which records "ex 6".
        screen.startActivityForResult(PICK, 6);
        shadowOf(screen).receiveResult(PICK, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("callback 5 -1 Ada", "ex 6"), calls);

        // A new intent drops a callback still waiting.
        screen.startActivityForResult(PICK, 7, callback(screen));
        screen.onNewIntent(new Intent());
        assertFalse(screen.isWaitingActivityForResult());
    }

    @Test
    public void aPreferenceActivityAlsoPassesTheResultOnAndRunsItsDestroyTasksOnce() {
        calls.clear();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        settings.startActivityForResult(PICK, 3, callback(settings));
        shadowOf(settings).receiveResult(PICK, Activity.RESULT_CANCELED, new Intent().putExtra("name", "none"));
        // The preference activity passes the result to both its callback and onActivityResultEx(),
        // in that order.
        assertEquals(Arrays.asList("callback 3 0 none", "ex 3"), calls);

        Runnable task = () -> calls.add("destroyed");
        settings.registerOnDestroyCallback(task);
        // The same task is registered twice but runs once, so duplicate registrations collapse.
        settings.registerOnDestroyCallback(task);
        Runnable dropped = () -> calls.add("dropped");
        settings.registerOnDestroyCallback(dropped);
        settings.unregisterOnDestroyCallback(dropped);
        controller.pause().stop().destroy();
        // "dropped" is missing because it was unregistered before destroy.
        assertEquals(Arrays.asList("callback 3 0 none", "ex 3", "destroyed"), calls);
    }
}
