/*
 * Builds a ViewCube on the application context with one TextView per requested face, counts turns
 * through its callback, and turns it by flipTo with or without animation, by drags and by clearing
 * faces. Each check then reads the front position, taking getCurrentViewAt(0) as the face in
 * front. KitHost.pass(1000) after an animated turn lets it settle before the check.
 */
package com.ss.view;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewCubeTest {
    private final AtomicInteger turns = new AtomicInteger();

    /**
     * Face numbers are used directly as setView positions, so cube(0, 2) fills only positions 0
     * and 2.
     */
    private ViewCube cube(int... faces) {
        ViewCube cube = new ViewCube(RuntimeEnvironment.getApplication());
        for (int face : faces) {
            TextView view = new TextView(cube.getContext());
            view.setText("face " + face);
            cube.setView(face, view);
        }
        cube.setOnTurnedCallback(turns::incrementAndGet);
        KitHost.show(cube);
        return cube;
    }

    private static View front(ViewCube cube) {
        return cube.getCurrentViewAt(0);
    }

    @Test
    public void flipsTurnTheCubeToTheNeighbourFaces() {
        ViewCube cube = cube(0, 1, 2, 3, 4, 5);
        assertSame(cube.getViewAt(ViewCube.POSITION_FRONT), front(cube));

        // A flip without animation takes effect at once: the left face is in front and visible,
        // the old front INVISIBLE.
        cube.flipTo(Gravity.LEFT, false);
        assertSame(cube.getViewAt(ViewCube.POSITION_LEFT), front(cube));
        assertEquals(View.VISIBLE, front(cube).getVisibility());
        assertEquals(View.INVISIBLE, cube.getViewAt(ViewCube.POSITION_FRONT).getVisibility());

        cube.flipTo(Gravity.RIGHT, true);
        // Right after an animated flip the cube may still be turning, so either state passes; 1000
        // ms later it has settled on the front face.
        assertTrue(cube.isFlipping() || cube.getFrontIndex() == ViewCube.POSITION_LEFT);
        KitHost.pass(1000);
        assertFalse(cube.isFlipping());
        assertSame(cube.getViewAt(ViewCube.POSITION_FRONT), front(cube));

        // resetPosition brings the front face back from the top; the flips and the reset add up to
        // at least four counted turns.
        cube.flipTo(Gravity.TOP, false);
        assertEquals(ViewCube.POSITION_TOP, cube.getFrontIndex());
        cube.resetPosition();
        assertEquals(ViewCube.POSITION_FRONT, cube.getFrontIndex());
        assertTrue(turns.get() >= 4);
    }

    @Test
    public void aLongDragOrAFlingTurnsAndAShortSlowDragComesBack() {
        ViewCube cube = cube(0, 1, 2, 3, 4, 5);
        int y = cube.getHeight() / 2;

        // A fast leftward drag of 200 px, 10 ms a step, turns to the left face.
        KitHost.drag(cube, 250, y, 200, y, 120, y, 50, y);
        KitHost.pass(1000);
        assertEquals(ViewCube.POSITION_LEFT, cube.getFrontIndex());

        // A slow 40 px drag right, 300 ms a step and ending with no motion, leaves the left face
        // in front; a faster 60 px drag turns back to the front.
        KitHost.dragEvery(cube, 300, 100, y, 130, y, 140, y, 140, y);
        KitHost.pass(1000);
        assertEquals(ViewCube.POSITION_LEFT, cube.getFrontIndex());

        KitHost.drag(cube, 100, y, 130, y, 160, y);
        KitHost.pass(1000);
        assertEquals(ViewCube.POSITION_FRONT, cube.getFrontIndex());

        // A touch while a short drag still eases back turns nothing.
        KitHost.dragEvery(cube, 300, 100, y, 130, y, 140, y, 140, y);
        // This press and lift at x 100 comes while the slow drag above is still easing back, and
        // the front stays as it was.
        KitHost.drag(cube, 100, y, 100, y);
        KitHost.pass(1000);
        assertEquals(ViewCube.POSITION_FRONT, cube.getFrontIndex());
    }

    @Test
    public void missingFacesAreSkipped() {
        ViewCube cube = cube(0, 2);
        // The back face is next to every side.
        assertTrue(cube.isHorizontallyScrollable());
        assertSame(cube.getViewAt(ViewCube.POSITION_BACK), cube.getTopVisible());
        // Disallowing vertical scrolling makes isVerticallyScrollable false.
        cube.requestDisallowVerticalScrolling(true);
        assertFalse(cube.isVerticallyScrollable());

        // A left flip passes over the missing left face and lands on the back.
        cube.flipTo(Gravity.LEFT, false);
        assertEquals(ViewCube.POSITION_BACK, cube.getFrontIndex());

        // With the front cleared and a right face added, flipToTheFirstVisiblePosition keeps the
        // back face in front.
        cube.clearView(ViewCube.POSITION_FRONT);
        cube.setView(ViewCube.POSITION_RIGHT, new TextView(cube.getContext()));
        cube.flipToTheFirstVisiblePosition();
        assertEquals(ViewCube.POSITION_BACK, cube.getFrontIndex());
    }
}
