package com.ss.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * A second home activity, disabled in the manifest. Enabling it for a moment makes the system ask
 * which home to use; it closes at once if picked.
 */
public class FakeHome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
