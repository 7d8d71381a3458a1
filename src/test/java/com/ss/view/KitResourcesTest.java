/*
 * Checks that the kit's layouts inflate with the views its code looks up, each of the expected
 * type and starting state. It also checks that animations, drawables, colors, dimensions and
 * strings load through both R classes. Layouts are inflated with no parent.
 */
package com.ss.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The hand-written R classes of the kit reach the resources their ids name.
 */
@RunWith(RobolectricTestRunner.class)
public class KitResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    private View inflate(int layout) {
        // A null root means the inflated view gets no layout params from a parent.
        return View.inflate(context, layout, null);
    }

    @Test
    public void everyKitLayoutInflatesWithTheViewsItsCodeLooksUp() {
        ViewGroup popup = (ViewGroup) inflate(R.layout.l_kit_popupmenu);
        // The title must sit inside the first child, not just somewhere in the popup.
        assertTrue(popup.getChildAt(0).findViewById(R.id.textTitle) instanceof TextView);
        assertTrue(popup.findViewById(R.id.listMenu) instanceof ListView);

        View item = inflate(R.layout.l_kit_item_icon_text);
        assertTrue(item instanceof ViewGroup);
        assertTrue(item.findViewById(R.id.icon) instanceof ImageView);
        assertTrue(item.findViewById(R.id.text) instanceof TextView);
        // The description starts hidden.
        assertEquals(View.GONE, item.findViewById(R.id.textDesc).getVisibility());
        RadioButton radio = item.findViewById(R.id.radioButton1);
        // Neither clickable nor focusable, so the radio button does not take taps meant for the
        // row.
        assertFalse(radio.isClickable() || radio.isFocusable());
        assertTrue(inflate(R.layout.l_kit_item_icon_text_check).findViewById(R.id.checkBox1) instanceof CheckBox);

        View number = inflate(R.layout.l_kit_dlg_edit_number);
        assertTrue(number.findViewById(R.id.editValue) instanceof EditText);
        assertTrue(number.findViewById(R.id.tuner) instanceof HTuner);
        assertTrue(inflate(R.layout.l_kit_dlg_edit_text).findViewById(R.id.editValue) instanceof EditText);
        assertTrue(inflate(R.layout.l_kit_dlg_int_input).findViewById(R.id.editValue) instanceof EditText);

        // The notification layouts come through the second R class; the panel must carry a layout
        // transition and a background.
        ViewGroup panel = (ViewGroup) View.inflate(context, com.ss.launcher.kit.R.layout.l_lk_noti_panel, null);
        assertNotNull(panel.getLayoutTransition());
        assertNotNull(panel.getBackground());
        assertTrue(panel.findViewById(com.ss.launcher.kit.R.id.textTitle) instanceof TextView);
        assertTrue(panel.findViewById(com.ss.launcher.kit.R.id.btnClearAll).isClickable());
        assertTrue(panel.findViewById(com.ss.launcher.kit.R.id.frameOptions) instanceof FrameLayout);
        assertTrue(panel.findViewById(com.ss.launcher.kit.R.id.listItems) instanceof AnimateListView);

        View noti = View.inflate(context, com.ss.launcher.kit.R.layout.l_lk_item_noti, null);
        assertTrue(noti.findViewById(com.ss.launcher.kit.R.id.frameContent) instanceof FrameLayout);
        LinearLayout actions = noti.findViewById(com.ss.launcher.kit.R.id.layoutActions);
        // The action row holds exactly three children, and the third is a TextView.
        assertEquals(3, actions.getChildCount());
        assertTrue(actions.getChildAt(2) instanceof TextView);
        assertTrue(View.inflate(context, com.ss.launcher.kit.R.layout.l_lk_dlg_reply, null)
                .findViewById(com.ss.launcher.kit.R.id.editText) instanceof EditText);
    }

    @Test
    public void everyKitValueLoadsThroughBothRClasses() {
        // Each animation must load with a positive duration; the popup exit animation is loaded
        // through both R classes.
        for (int anim : new int[]{R.anim.l_kit_enter_from_back, R.anim.l_kit_enter_popup_menu, R.anim.l_kit_exit_popup_menu,
                com.ss.launcher.kit.R.anim.l_kit_exit_popup_menu}) {
            assertTrue(AnimationUtils.loadAnimation(context, anim).getDuration() > 0);
        }
        // Both R classes must give the same id for the same animation.
        assertEquals(R.anim.l_kit_enter_from_back, com.ss.launcher.kit.R.anim.l_kit_enter_from_back);
        // The popup divider is 1 px high.
        assertEquals(1, res.getDrawable(R.drawable.l_kit_divider_popupmenu, null).getIntrinsicHeight());
        // The floating button background must change with view state.
        assertTrue(res.getDrawable(R.drawable.l_kit_bg_selector_floating_button, null).isStateful());
        assertNotNull(res.getDrawable(R.drawable.l_kit_bg_popup_menu_dark, null));
        assertNotNull(res.getDrawable(com.ss.launcher.kit.R.drawable.bg_lk_circle, null));
        assertNotNull(res.getColorStateList(R.color.l_kit_divider, null));
        assertTrue(res.getDimensionPixelSize(R.dimen.l_kit_dlg_padding) > 0);
        assertTrue(res.getDimensionPixelSize(R.dimen.l_kit_drawer_handle) > 0);
        assertTrue(res.getDimensionPixelSize(com.ss.launcher.kit.R.dimen.l_kit_popupmenu_width) > 0);
        // Each of these strings must resolve to non-empty text.
        for (int string : new int[]{com.ss.launcher.kit.R.string.l_lk_notice, com.ss.launcher.kit.R.string.l_lk_set_default_home,
                com.ss.launcher.kit.R.string.l_lk_turn_on_listener, com.ss.launcher.kit.R.string.l_lk_enable_accessibility_service}) {
            assertFalse(res.getString(string).isEmpty());
        }
    }
}
