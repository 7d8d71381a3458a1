package com.ss.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A caller of the kit under Robolectric: an activity to hold views, time passing on the main
 * looper, and touches.
 */
public final class KitHost {
    private KitHost() {
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static Activity show(View view) {
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : activity();
        activity.setContentView(view);
        pass(50);
        return activity;
    }

    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets time pass in frames that the window draws, as a screen would. */
    public static void frames(View view, long ms) {
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            pass(16);
            root.draw(canvas);
        }
    }

    /** Measures and lays out the view where it is, now. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Presses at (x, y) of the view, moves through the points given after, and lifts. */
    public static void drag(View view, float... xy) {
        dragEvery(view, 10, xy);
    }

    /** The same with stepMs between the points: a slow drag flings nothing. */
    public static void dragEvery(View view, long stepMs, float... xy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pass(stepMs);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pass(stepMs);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }
}
