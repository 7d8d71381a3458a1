package com.ss.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Activity base that tracks whether a started activity still owes a result, and can deliver that
 * result once to a callback given at start time.
 */
public abstract class MyActivity extends Activity implements HelperActivity {
    private OnActivityResult onActivityResultCallback = null;
    private boolean waitingActivityForResult = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent clears the pending state, so isWaitingActivityForResult() turns false and
        // any stored callback is dropped without being called.
        waitingActivityForResult = false;
        onActivityResultCallback = null;
    }

    private void onStartForResult(int requestCode) {
        // Every start drops a previously stored callback, so only the most recent request can have
        // one.
        onActivityResultCallback = null;

        // Only request codes of 0 or more set the flag; the platform returns no result for a
        // negative code, so the flag would never clear.
        if (requestCode >= 0) waitingActivityForResult = true;
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);

        onStartForResult(requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);

        onStartForResult(requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        onStartForResult(requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        onStartForResult(requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, OnActivityResult onActivityResult) {
        startActivityForResult(intent, requestCode);
        // Must come after the start call, because that call runs onStartForResult, which clears
        // the callback.
        onActivityResultCallback = onActivityResult;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before dispatch so a handler that starts another activity can set the flag
        // again.
        waitingActivityForResult = false;

        OnActivityResult onActivityResult = onActivityResultCallback;
        if (onActivityResult != null) {
            // Cleared before the call so the callback can start a new request with its own
            // callback without having it wiped. When a callback handles the result,
            // onActivityResultEx and super are skipped.
            onActivityResultCallback = null;
            onActivityResult.onActivityResult(this, requestCode, resultCode, data);
        } else  if (!onActivityResultEx(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true when the result was handled; false passes it on to the framework.
     */
    protected abstract boolean onActivityResultEx(int requestCode, int resultCode, Intent data);

    public boolean isWaitingActivityForResult() {
        // Also true while a callback is stored, even if the request code was not positive.
        return onActivityResultCallback != null || waitingActivityForResult;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
