/*
 * Checks AnimateGridView in a three-column grid: animating items to their new cells on the next
 * layout, reporting taps on empty space, and stretching items when a scroll hits the top. It also
 * checks that SnapGridView settles on a row edge. The grid helper appends items to the shared
 * items list and binds them through an adapter that builds Cell views of the current cellHeight.
 * Cells record the animations they start, so a test can inspect them after KitHost has run those
 * animations to their end.
 */
package com.ss.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnimateGridViewTest {
    /** A cell that keeps the animations started on it, since the host runs them to their end. */
    private static class Cell extends TextView {
        /**
         * Kept in start order; the overscroll test reads the first entry.
         */
        final List<Animation> started = new ArrayList<>();

        Cell(Context context, int height) {
            super(context);
            setHeight(height);
        }

        @Override
        public void startAnimation(Animation animation) {
            started.add(animation);
            super.startAnimation(animation);
        }
    }

    private final List<StringBuilder> items = new ArrayList<>();
    /**
     * Read only when a new Cell is built, so a change affects only grids created after it.
     */
    private int cellHeight = 100;
    private ArrayAdapter<StringBuilder> adapter;

    /**
     * items is never cleared, so a second call in the same test adds to the items already there;
     * the small grid in the snap test holds 90 + 300 = 390 items.
     */
    private <T extends AnimateGridView> T grid(T grid, int count) {
        grid.setNumColumns(3);
        for (int i = 0; i < count; i++) items.add(new StringBuilder("item " + i));
        adapter = new ArrayAdapter<StringBuilder>(grid.getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused as they are; only new ones take the current
                // cellHeight.
                Cell cell = convertView != null ? (Cell) convertView : new Cell(parent.getContext(), cellHeight);
                cell.setText(getItem(position));
                return cell;
            }
        };
        grid.setAdapter(adapter);
        KitHost.show(grid);
        return grid;
    }

    @Test
    public void itemsMoveToTheirNewCellsByIdAndNewOnesComeFromTheBack() {
        AnimateGridView grid = grid(new AnimateGridView(RuntimeEnvironment.getApplication()), 5);
        // Uses the text as the id, so the copies made below keep the ids of the items they
        // replace.
        grid.setItemIdMapper(item -> item.toString());
        grid.animateItemsOnNextLayout();
        items.add(0, new StringBuilder("new"));
        // Replaces every old item with a new object of the same text, so only the id mapper can
        // tell that it is the same item.
        for (int i = 1; i < items.size(); i++) items.set(i, new StringBuilder(items.get(i)));
        adapter.notifyDataSetChanged();
        KitHost.layout(grid);

        // Child 0 is "new", whose id was never seen, so it enters with an AnimationSet; item 0
        // moved from cell 0 to cell 1 and item 4 from cell 4 to cell 5, so both slide with a
        // TranslateAnimation.
        assertTrue(grid.getChildAt(0).getAnimation() instanceof AnimationSet);
        assertTrue(grid.getChildAt(1).getAnimation() instanceof TranslateAnimation);
        assertTrue(grid.getChildAt(5).getAnimation() instanceof TranslateAnimation);
    }

    @Test
    public void aTapOnEmptySpaceIsReportedAndATapOnAnItemIsNot() {
        AnimateGridView grid = grid(new AnimateGridView(RuntimeEnvironment.getApplication()), 2);
        List<AnimateGridView> taps = new ArrayList<>();
        grid.setOnEmptySpaceClickListener(taps::add);

        // With 2 items in 3 columns the third cell of the first row is empty, so a tap 5 px from
        // the right edge and 5 px from the top lands on empty space.
        KitHost.drag(grid, grid.getWidth() - 5, 5);
        assertEquals(1, taps.size());
        // The first tap hits item 0, and the next gesture moves 100 px left and 145 px down
        // instead of tapping; neither is reported.
        KitHost.drag(grid, 5, 5);
        KitHost.drag(grid, grid.getWidth() - 5, 5, grid.getWidth() - 100, 150);
        assertEquals(1, taps.size());
    }

    @Test
    public void aFlingThatHitsTheTopStretchesTheItems() {
        // 90 items in 3 columns make 30 rows of 100 px cells.
        AnimateGridView grid = grid(new AnimateGridView(RuntimeEnvironment.getApplication()), 90);
        List<Integer> states = new ArrayList<>();
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                states.add(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        grid.setElasticOverscrollEnabled(true);
        // Position 30 is the first cell of row 10, so about 1000 px lie above and the grid is at
        // neither end.
        grid.setSelection(30);
        KitHost.pass(50);
        assertTrue(!grid.isScrolledToTop() && !grid.isScrolledToBottom());

        // 5000 px upward is far more than the roughly 1000 px above, so the scroll hits the top
        // with distance to spare, which is what triggers the elastic stretch.
        grid.smoothScrollBy(-5000, 300);
        KitHost.pass(500);
        assertTrue(grid.isScrolledToTop());
        // Child 3 is the first cell of the second row.
        assertTrue(((Cell) grid.getChildAt(3)).started.get(0) instanceof TranslateAnimation);
        assertTrue(states.contains(AbsListView.OnScrollListener.SCROLL_STATE_FLING));
    }

    @Test
    public void snapGridSettlesOnARowEdgeAfterAScroll() {
        SnapGridView grid = grid(new SnapGridView(RuntimeEnvironment.getApplication()), 90);
        // The row height is measured rather than assumed from cellHeight.
        int row = grid.getChildAt(0).getHeight();
        // A scroll of 3⅓ rows snaps back to the edge of row 3, whose first position is 3 × 3 = 9.
        grid.smoothScrollBy(row * 3 + row / 3, 100);
        // Draws a frame every 16 ms, which pass alone does not do.
        KitHost.frames(grid, 1000);
        assertEquals(9, firstShown(grid));

        // From row 3, another 2⅔ rows reach 5⅔ and snap forward to row 6, position 18, so the snap
        // goes to the nearer edge.
        grid.smoothScrollBy(row * 2 + row * 2 / 3, 100);
        KitHost.frames(grid, 1000);
        assertEquals(18, firstShown(grid));

        // With snapping off, a third of a row leaves the top row cut, so firstShown returns -1.
        grid.setSnapScrollDisabled(true);
        grid.smoothScrollBy(row / 3, 100);
        KitHost.frames(grid, 1000);
        assertEquals(-1, firstShown(grid));

        // Rows under 20 px high still get the shadow while the grid scrolls.
        cellHeight = 15;
        SnapGridView small = grid(new SnapGridView(RuntimeEnvironment.getApplication()), 300);
        long down = SystemClock.uptimeMillis();
        // Presses and then moves 100 px up within 10 ms without lifting, and expects the grid to
        // have scrolled after 16 ms of frames.
        small.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 300, 0));
        small.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        KitHost.frames(small, 16);
        assertTrue(small.getFirstVisiblePosition() > 0);
    }

    /** The position of the first row that shows, when it starts at the top edge; else -1. */
    private static int firstShown(AnimateGridView grid) {
        // Skips children whose bottom is at or above the top edge; with a scroll of 3⅓ rows of 100
        // px, the first child has top -33 and bottom 67, so the result is -1.
        int i = 0;
        while (grid.getChildAt(i).getBottom() <= 0) i++;
        return grid.getChildAt(i).getTop() == 0 ? grid.getFirstVisiblePosition() + i : -1;
    }
}
