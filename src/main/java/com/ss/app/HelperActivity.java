package com.ss.app;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity that can start another one for a result and hand that result, once, to a callback.
 */
public interface HelperActivity {
    void startActivityForResult(Intent intent, int requestCode, OnActivityResult onActivityResult);

    Activity getActivity();

    interface OnActivityResult {
        void onActivityResult(HelperActivity activity, int requestCode, int resultCode, Intent data);
    }
}
