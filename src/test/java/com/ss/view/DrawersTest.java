/*
 * Checks the four DrawerLayout sides: animated close and open, which move the content by
 * scrolling, opening a closed drawer only by dragging from its edge, and a child's request to stop
 * interception that does not carry into the next gesture. drawer() gives each layout a TextView
 * child and a callback that records open and close events in the shared calls list. offset() reads
 * the distance from the open position out of the scroll values.
 */
package com.ss.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DrawersTest {
    /**
     * Shared by every drawer built in one test, so counts add up across sides.
     */
    private final List<String> calls = new ArrayList<>();

    private <T extends DrawerLayout> T drawer(T drawer) {
        drawer.addView(new TextView(drawer.getContext()));
        drawer.setCallback(new DrawerLayout.Callback() {
            @Override
            public void onOpen(DrawerLayout d) {
                calls.add("open");
            }

            @Override
            public void onClose(DrawerLayout d) {
                calls.add("close");
            }

            @Override
            public void onSliding(DrawerLayout d) {
            }
        });
        KitHost.show(drawer);
        return drawer;
    }

    private static DrawerLayout[] eachSide() {
        return new DrawerLayout[]{new DrawerOnLeftLayout(RuntimeEnvironment.getApplication()),
                new DrawerOnRightLayout(RuntimeEnvironment.getApplication()), new DrawerOnTopLayout(RuntimeEnvironment.getApplication()),
                new DrawerOnBottomLayout(RuntimeEnvironment.getApplication())};
    }

    /**
     * Each side moves along one axis only, so the summed absolute scroll is the distance from
     * fully open.
     */
    private static int offset(DrawerLayout drawer) {
        return Math.abs(drawer.getScrollX()) + Math.abs(drawer.getScrollY());
    }

    @Test
    public void eachDrawerClosesAndOpensWithItsAnimation() {
        for (DrawerLayout drawer : eachSide()) {
            drawer(drawer);
            drawer.close(true);
            KitHost.pass(1000);
            assertEquals(DrawerLayout.STATUS_CLOSED, drawer.getStatus());
            int closed = offset(drawer);
            // Left and right drawers close by their full width, top and bottom ones by their full
            // height; the class name labels a failure.
            assertEquals(drawer.getClass().getSimpleName(), drawer instanceof DrawerOnLeftLayout || drawer instanceof DrawerOnRightLayout
                    ? drawer.getWidth() : drawer.getHeight(), closed);

            drawer.open(true);
            KitHost.pass(1000);
            assertEquals(0, offset(drawer));
        }
        // Four drawers, each closed and then opened with animation, give 8 calls, one per
        // transition.
        assertEquals(8, calls.size());
    }

    @Test
    public void aClosedDrawerOpensByDraggingItsHandleOnly() {
        DrawerOnLeftLayout drawer = drawer(new DrawerOnLeftLayout(RuntimeEnvironment.getApplication()));
        // Closes without animation, so the drawer is closed before any touch.
        drawer.close(false);
        int y = drawer.getHeight() / 2;
        int[] at = new int[2];
        drawer.getLocationOnScreen(at);

        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent away = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + y, 0);
        // A press 150 px in from the left edge is not taken by a closed drawer.
        assertFalse(drawer.dispatchTouchEvent(away));

        // Starting 5 px from the left edge and dragging 195 px right opens the drawer.
        KitHost.drag(drawer, at[0] + 5, at[1] + y, at[0] + 60, at[1] + y, at[0] + 200, at[1] + y);
        KitHost.pass(1000);
        assertEquals(DrawerLayout.STATUS_OPEN, drawer.getStatus());
        assertEquals(0, offset(drawer));

        // A 190 px drag to the left closes it again, back to an offset of the full width.
        KitHost.drag(drawer, 250, y, 200, y, 60, y);
        KitHost.pass(1000);
        assertEquals(DrawerLayout.STATUS_CLOSED, drawer.getStatus());
        assertEquals(drawer.getWidth(), offset(drawer));
    }

    @Test
    public void aChildKeepsOnlyTheGestureItAskedFor() {
        for (DrawerLayout drawer : eachSide()) {
            drawer(drawer);
            // dx and dy point toward the side the drawer closes into: left for the left drawer, up
            // for the top one, and so on.
            int dx = drawer instanceof DrawerOnLeftLayout ? -1 : drawer instanceof DrawerOnRightLayout ? 1 : 0;
            int dy = drawer instanceof DrawerOnTopLayout ? -1 : drawer instanceof DrawerOnBottomLayout ? 1 : 0;
            int x = drawer.getWidth() / 2, y = drawer.getHeight() / 2;
            // The child asked during its last gesture, which has ended; the next drag closes.
            drawer.requestDisallowInterceptTouchEvent(true);
            // Drags 140 px in that direction from the centre, with a 20 px first step.
            KitHost.drag(drawer, x, y, x + 20 * dx, y + 20 * dy, x + 140 * dx, y + 140 * dy);
            KitHost.pass(1000);
            assertEquals(drawer.getClass().getSimpleName(), DrawerLayout.STATUS_CLOSED, drawer.getStatus());
        }
    }
}
