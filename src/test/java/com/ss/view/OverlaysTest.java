/*
 * Opens PopupMenu, MenuLayout and TipLayout over a Robolectric activity and checks them through
 * the window manager's view list, their static isShowing and dismiss calls and their listeners.
 * Every listener appends to one list, so a test asserts both which callbacks ran and in what
 * order. inflateRootAs makes the root of the next inflation a given overlay class, so kit layouts
 * such as l_kit_dlg_edit_text can be opened as a MenuLayout or a TipLayout.
 */
package com.ss.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * PopupMenu, MenuLayout and TipLayout, the kit's windows over an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    private final Activity activity = KitHost.activity();
    /**
     * Shared by every listener in one test and new for each test, since JUnit makes a new instance
     * per test method.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The tests take the last entry of this list as the window just opened.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        return wm.getViews();
    }

    /**
     * Opens a three-row menu with icons of three kinds, a drawable resource id, a Drawable and a
     * String, descriptions null, "second" and empty, and row 2 as the current row that select mode
     * marks. Both listeners record into events; after 100 ms it takes the newest window, checks
     * its title and returns the list inside it.
     */
    private ListView openMenu(boolean selectMode) {
        View anchor = new View(activity);
        KitHost.show(anchor);
        PopupMenu.open(activity, activity, anchor, "Pick", new Object[]{R.drawable.l_kit_bg_popup_menu_dark, new ColorDrawable(0xff0000ff), "no icon"},
                new CharSequence[]{"One", "Two", "Three"}, new CharSequence[]{null, "second", ""}, PopupMenu.COLOR_FILTER_VARIOUS, 0, 4,
                selectMode, 2, (parent, view, position, id) -> events.add("clicked " + position), () -> events.add("dismissed"));
        KitHost.pass(100);
        View window = windows().get(windows().size() - 1);
        assertEquals("Pick", ((TextView) window.findViewById(R.id.textTitle)).getText().toString());
        return window.findViewById(R.id.listMenu);
    }

    @Test
    public void aPickedItemIsReportedAfterTheMenuCloses() {
        ListView list = openMenu(false);
        assertTrue(PopupMenu.isShowing());
        assertEquals(3, list.getCount());
        View second = list.getChildAt(1);
        assertEquals("second", ((TextView) second.findViewById(R.id.textDesc)).getText().toString());
        // An empty description hides its view, as the third row's GONE shows.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.textDesc).getVisibility());
        // A resource id and a Drawable show, tinted; only the String, which is no icon, is hidden.
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.icon);
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, icon.getVisibility());
            assertNotNull(icon.getColorFilter());
        }

        // The click is reported after the close, so events reads dismissed then clicked 1; the
        // 1000 ms pass lets what the closing posts run before the checks.
        list.performItemClick(second, 1, 1);
        KitHost.pass(1000);
        assertFalse(PopupMenu.isShowing());
        assertEquals(List.of("dismissed", "clicked 1"), events);
    }

    @Test
    public void selectModeChecksTheCurrentRowAndATapOutsideOrBackDismisses() {
        ListView list = openMenu(true);
        // Row 2, the index given to open, has its radio button checked.
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.radioButton1)).isChecked());
        View window = windows().get(windows().size() - 1);
        // A click on the window's root counts as a tap outside: it closes the menu and reports
        // only dismissed, and dismiss() then returns false as nothing is open.
        window.performClick();
        assertFalse(PopupMenu.isShowing());
        assertEquals(List.of("dismissed"), events);
        assertFalse(PopupMenu.dismiss());

        list = openMenu(false);
        // Back, sent to the list of a second menu, closes that one too.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(PopupMenu.isShowing());
    }

    /**
     * The overlay class for the next root inflation, null when none is pending; inflateRootAs sets
     * it and the factory clears it on first use.
     */
    private Class<? extends ViewGroup> rootType;

    /** The caller's own layout: the root of the next kit layout inflated is made the given overlay class. */
    private void inflateRootAs(Class<? extends ViewGroup> type) {
        // A LayoutInflater takes only one Factory2 and throws on a second, so the factory is
        // installed once and later calls only set rootType.
        if (rootType == null && LayoutInflater.from(activity).getFactory2() == null) {
            LayoutInflater.from(activity).setFactory2(new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    Class<? extends ViewGroup> root = rootType;
                    // Returning null leaves inflation as normal, for every view with a parent and
                    // when no type is pending; clearing rootType before building means only one
                    // root is replaced.
                    if (root == null || parent != null) return null;
                    rootType = null;
                    try {
                        // Each overlay class needs a public (Context, AttributeSet) constructor
                        // for this reflective call; without one the test fails with an
                        // AssertionError.
                        return root.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // This entry point carries no parent, so it takes the root path.
                    return onCreateView(null, name, context, attrs);
                }
            });
        }
        rootType = type;
    }

    @Test
    public void theMenuLayoutSitsAroundItsSourceAndClosesOnATapOutside() {
        // The source is 60 by 40 at left 100, top 200 in the content.
        FrameLayout content = new FrameLayout(activity);
        View source = new View(activity);
        content.addView(source, new FrameLayout.LayoutParams(60, 40));
        ((FrameLayout.LayoutParams) source.getLayoutParams()).leftMargin = 100;
        ((FrameLayout.LayoutParams) source.getLayoutParams()).topMargin = 200;
        KitHost.show(content);
        // The next root inflated becomes a MenuLayout, so open can use the kit's edit-text dialog
        // layout for the menu.
        inflateRootAs(MenuLayout.class);

        MenuLayout menu = MenuLayout.open(activity, source, R.layout.l_kit_dlg_edit_text, 20, 0, false);
        // The borrowed layout's padding is not the caller's.
        menu.setPadding(0, 0, 0, 0);
        menu.setOnMenuCloseListener(view -> events.add("closed " + (view == source)));
        KitHost.pass(100);
        assertSame(menu, MenuLayout.getInstance());
        assertEquals(View.VISIBLE, menu.getVisibility());
        // With the source at window position (x, y), the area starts at (x - 10, y - 10) and is 80
        // wide, 60 plus 10 each side, from the 20 given to open.
        View around = menu.getChildAt(0);
        int[] at = new int[2];
        source.getLocationInWindow(at);
        // Half a button outside the source on each side.
        assertEquals(at[0] - 10, around.getLeft());
        assertEquals(at[1] - 10, around.getTop());
        assertEquals(60 + 20, around.getWidth());

        // A caller's own screen rect places it in a window 100 px down the screen, as split
        // screen places it, and stays as the caller gave it.
        activity.getWindow().getDecorView().setTranslationY(100);
        // The rect is in screen coordinates: with the decor 100 px down, its top 400 becomes 300
        // in the window and the area's top 300 - 10 = 290. Two updates give the same top, so the
        // shift is not taken off twice, and the rect keeps its values.
        Rect custom = new Rect(10, 400, 50, 440);
        menu.setCustomSourceRect(custom);
        for (int i = 0; i < 2; i++) {
            menu.updateSourceArea();
            KitHost.pass(50);
            assertEquals(400 - 100 - 10, around.getTop());
        }
        assertEquals(new Rect(10, 400, 50, 440), custom);

        // A click on the MenuLayout itself closes it, and the close listener gets the source view,
        // so events reads closed true.
        menu.performClick();
        assertFalse(MenuLayout.isShowing());
        assertEquals(List.of("closed true"), events);
        // With no activity, open returns null.
        assertNull(MenuLayout.open(null, source, R.layout.l_kit_dlg_edit_text, 20, 0, false));
    }

    @Test
    public void aTipShowsUntilItsBoxSaysNeverAgain() {
        View source = new View(activity);
        KitHost.show(source);
        // Clears the hide-all flag first, since this test sets it further down.
        TipLayout.setDoNotShowAllAgain(activity, false);
        inflateRootAs(TipLayout.class);

        // Tip 7 opens as its own window over the source, with its checkbox unchecked and touches
        // reaching it, FLAG_NOT_TOUCHABLE being off.
        TipLayout tip = TipLayout.open(activity, 7, R.layout.l_kit_item_icon_text_check, source, R.id.icon, R.id.checkBox1, true);
        assertNotNull(tip);
        assertEquals(7, tip.getTipId());
        assertTrue(windows().contains(tip));
        tip.setOnTipCloseListener(() -> events.add("tip closed"));
        assertFalse(((CheckBox) tip.findViewById(R.id.checkBox1)).isChecked());
        assertEquals(0, ((WindowManager.LayoutParams) tip.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // This tip alone is marked seen: it stays away, others still open.
        TipLayout.setDoNotShowAgain(activity, 7, true);
        // dismiss(activity) returns true because a tip was open and fires the close listener once;
        // tip 7 then opens no more.
        assertTrue(TipLayout.dismiss(activity));
        assertEquals(List.of("tip closed"), events);
        assertNull(TipLayout.open(activity, 7, R.layout.l_kit_item_icon_text_check, 0, false));

        // Each open needs its own inflateRootAs, as the factory clears the type after one root.
        inflateRootAs(TipLayout.class);
        tip = TipLayout.open(activity, 8, R.layout.l_kit_item_icon_text_check, R.id.checkBox1, false);
        assertNotNull(tip);
        ((CheckBox) tip.findViewById(R.id.checkBox1)).setChecked(true);
        assertTrue(TipLayout.dismiss());
        assertTrue(TipLayout.doNotShowAllAgain(activity));
        assertNull(TipLayout.open(activity, 9, R.layout.l_kit_item_icon_text_check, 0, false));

        // Arrays that do not pair up open nothing.
        TipLayout.setDoNotShowAllAgain(activity, false);
        // One source view with a null second array opens nothing, even with the hide-all flag
        // cleared.
        assertNull(TipLayout.open(activity, 10, R.layout.l_kit_item_icon_text_check, new View[]{source}, null, 0, false));
    }
}
