/*
 * Checks AnimateListView: rows slide to new places matched through an id mapper, a row swiped far
 * enough is reported and reset, and auto-scroll near an edge runs until cleared. list() builds and
 * shows the list over the shared items and stores it in a field. change() then refills items with
 * new objects, notifies the adapter and lays the list out at once, so the animations chosen by
 * that layout can be read straight from the children.
 */
package com.ss.view;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnimateListViewTest {
    /** Rows are new objects after each change; the mapper follows them by their text. */
    private final List<StringBuilder> items = new ArrayList<>();
    private ArrayAdapter<StringBuilder> adapter;

    /**
     * Kept so that change() can lay out the list the last test built.
     */
    private AnimateListView list;

    private AnimateListView list(String... rows) {
        list = new AnimateListView(RuntimeEnvironment.getApplication());
        for (String row : rows) items.add(new StringBuilder(row));
        adapter = new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        KitHost.show(list);
        return list;
    }

    private void change(String... rows) {
        items.clear();
        for (String row : rows) items.add(new StringBuilder(row));
        adapter.notifyDataSetChanged();
        // Laid out at once: the host runs view animations to their end on its next frames.
        KitHost.layout(list);
    }

    @Test
    public void rowsSlideToTheirNewPlacesFollowedByTheirIds() {
        AnimateListView list = list("a", "b", "c");
        // Maps null to null, and otherwise uses the row text as the id.
        list.setItemIdMapper(item -> item == null ? null : item.toString());
        list.animateItemsOnNextLayout();
        // "c" moves from 2 to 0 and "a" from 0 to 1, so both translate; "d" has no earlier id.
        change("c", "a", "b", "d");

        Animation moved = list.getChildAt(0).getAnimation();
        assertTrue(moved instanceof TranslateAnimation);
        assertTrue(list.getChildAt(1).getAnimation() instanceof TranslateAnimation);
        // A row never seen before comes from the back.
        assertTrue(list.getChildAt(3).getAnimation() instanceof AnimationSet);

        // Without the mapper the new objects all look new.
        list.setItemIdMapper(null);
        list.animateItemsOnNextLayout();
        change("c", "a", "b", "d");
        // Without the mapper, "c" in a new object is not matched to its old row and enters like a
        // new one.
        assertTrue(list.getChildAt(0).getAnimation() instanceof AnimationSet);
    }

    @Test
    public void aRowSwipedFarEnoughGoesOutAndAShortSwipeSnapsBack() {
        AnimateListView list = list("a", "b", "c");
        List<Integer> out = new ArrayList<>();
        list.setOnSwipeListener(new AnimateListView.OnSwipeListener() {
            @Override
            public boolean canSwipe(int position) {
                // Row 0 can never be swiped.
                return position > 0;
            }

            @Override
            public void onSwipedOut(AnimateListView listView, int position) {
                out.add(position);
            }
        });
        // The vertical middle of row 1.
        int y = (list.getChildAt(1).getTop() + list.getChildAt(1).getBottom()) / 2;

        // A 190 px drag to the right is far enough: the row is reported as out, and after 500 ms
        // its translation is back to 0 and the list is enabled again.
        KitHost.drag(list, 10, y, 60, y, 200, y);
        KitHost.pass(500);
        assertEquals(Arrays.asList(1), out);
        assertEquals(0, list.getChildAt(1).getTranslationX(), 0);
        assertTrue(list.isEnabled());

        // A 40 px drag is too short, so the row snaps back and nothing new is reported.
        KitHost.drag(list, 10, y, 50, y);
        KitHost.pass(500);
        assertEquals(0, list.getChildAt(1).getTranslationX(), 0);
        int y0 = list.getChildAt(0).getBottom() / 2;
        // Even a 240 px drag on row 0 is refused by canSwipe, so out still holds only 1.
        KitHost.drag(list, 10, y0, 60, y0, 250, y0);
        KitHost.pass(500);
        assertEquals(Arrays.asList(1), out);
    }

    @Test
    public void holdingNearAnEdgeScrollsUntilCleared() {
        String[] rows = new String[60];
        for (int i = 0; i < rows.length; i++) rows[i] = "row " + i;
        AnimateListView list = list(rows);
        int[] location = new int[2];
        list.getLocationOnScreen(location);

        // The argument is a screen y; 5 px below the top edge of a list already at the top leaves
        // position 0.
        list.invokeAutoScroll(location[1] + 5);
        KitHost.pass(2000);
        assertEquals(0, list.getFirstVisiblePosition());

        // Holding 5 px above the bottom edge scrolls down; after clearAutoScroll the position
        // stays put for another three seconds.
        list.invokeAutoScroll(location[1] + list.getHeight() - 5);
        KitHost.pass(3000);
        int scrolled = list.getFirstVisiblePosition();
        assertTrue(scrolled > 0);
        list.clearAutoScroll();
        KitHost.pass(3000);
        assertEquals(scrolled, list.getFirstVisiblePosition());
        assertTrue(list.getFirstFullyVisiblePosition() >= scrolled);
    }
}
