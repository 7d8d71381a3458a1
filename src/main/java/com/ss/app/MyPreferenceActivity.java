package com.ss.app;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.LinkedList;

/**
 * PreferenceActivity base with a one-shot result callback and a list of tasks run on destroy.
 */
public abstract class MyPreferenceActivity extends PreferenceActivity implements HelperActivity {
    private OnActivityResult onActivityResultCallback = null;
    private LinkedList<Runnable> listOnDestroy = new LinkedList<Runnable>();

    public void registerOnDestroyCallback(Runnable task) {
        // Ignore a callback that is already registered
        if (!listOnDestroy.contains(task)) listOnDestroy.add(task);
    }

    public void unregisterOnDestroyCallback(Runnable task) {
        listOnDestroy.remove(task);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy() in registration order. Tasks must not register or
        // unregister during this loop, or the LinkedList iterator throws
        // ConcurrentModificationException.
        for(Runnable l : listOnDestroy) {
            l.run();
        }

        listOnDestroy.clear();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        onActivityResultCallback = null;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, OnActivityResult onActivityResult) {
        startActivityForResult(intent, requestCode);
        // Set after the start call, because that call clears the callback.
        onActivityResultCallback = onActivityResult;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResult onActivityResult = onActivityResultCallback;
        if (onActivityResult != null) {
            onActivityResultCallback = null;
            onActivityResult.onActivityResult(this, requestCode, resultCode, data);
        }
        // Unlike MyActivity, onActivityResultEx still runs after a callback has handled the
        // result.
        if (!onActivityResultEx(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract boolean onActivityResultEx(int requestCode, int resultCode, Intent data);

    @Override
    public Activity getActivity() {
        return this;
    }
}
