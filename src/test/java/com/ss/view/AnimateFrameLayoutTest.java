/*
 * Checks that AnimateFrameLayout moves to its next child for every animation type and hides the
 * child it leaves. It also checks that rotation types animate with the expected rotation class.
 * The layout's onGetOut hook is overridden to append each departing view to the shared out list,
 * so a test can see which child left and how often. A last test covers a single child, wrap-around
 * and reset.
 */
package com.ss.view;

import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.ss.utils.RotateXAnimation;
import com.ss.utils.RotateYAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnimateFrameLayoutTest {
    /**
     * Filled only by the overridden onGetOut, and shared by every layout built within one test.
     */
    private final List<View> out = new ArrayList<>();

    /**
     * Builds the layout with the given number of TextView children and shows it in an activity;
     * KitHost.show lets 50 ms pass so the first layout has run.
     */
    private AnimateFrameLayout layout(int children) {
        AnimateFrameLayout layout = new AnimateFrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onGetOut(View v) {
                out.add(v);
            }
        };
        for (int i = 0; i < children; i++) layout.addView(new TextView(layout.getContext()));
        KitHost.show(layout);
        return layout;
    }

    @Test
    public void everyTypeSwitchesToTheNextChildAndLetsTheOldOneGo() {
        AnimateFrameLayout layout = layout(3);
        // Each loop step switches once, so with three children the current child cycles 0, 1, 2,
        // 0, and so on.
        for (int type = AnimateFrameLayout.NONE; type < AnimateFrameLayout.ANIMATION_TYPE_COUNT; type++) {
            View old = layout.getCurrentView();
            View next = layout.getNextView();
            layout.switchToTheNext(type);
            assertSame(next, layout.getCurrentView());
            assertEquals(View.VISIBLE, next.getVisibility());
            assertEquals(View.INVISIBLE, old.getVisibility());
            if (type >= AnimateFrameLayout.ROTATE_UP) {
                // Types from ROTATE_UP through ROTATE_DOWN must start their AnimationSet with
                // RotateXAnimation; any higher type must start it with RotateYAnimation.
                Class<?> rotation = type <= AnimateFrameLayout.ROTATE_DOWN ? RotateXAnimation.class : RotateYAnimation.class;
                assertSame(rotation, ((AnimationSet) next.getAnimation()).getAnimations().get(0).getClass());
            }
            // One second lets the switch animation end, which is when the old child must have
            // reached onGetOut.
            KitHost.pass(1000);
            assertSame(old, out.get(out.size() - 1));
        }
        // Fixes the total number of onGetOut calls over the whole loop at two more than
        // ANIMATION_TYPE_COUNT.
        assertEquals(AnimateFrameLayout.ANIMATION_TYPE_COUNT + 2, out.size());
    }

    @Test
    public void aSingleChildNeverSwitchesAndResetGoesBackToTheFirst() {
        AnimateFrameLayout single = layout(1);
        // With one child there is no next child, so no animation starts and nothing goes out.
        single.switchToTheNext(AnimateFrameLayout.FROM_LEFT);
        assertNull(single.getCurrentView().getAnimation());
        assertTrue(out.isEmpty());

        AnimateFrameLayout layout = layout(3);
        // Three NONE switches over three children wrap back to child 0.
        layout.switchToTheNext(AnimateFrameLayout.NONE);
        layout.switchToTheNext(AnimateFrameLayout.NONE);
        layout.switchToTheNext(AnimateFrameLayout.NONE);
        assertSame(layout.getChildAt(0), layout.getCurrentView());
        layout.switchToTheNext(AnimateFrameLayout.ROTATE_UP);
        // Called while the ROTATE_UP switch is still animating; reset must still land on child 0
        // and leave child 1 invisible.
        layout.reset();
        assertSame(layout.getChildAt(0), layout.getCurrentView());
        assertEquals(View.INVISIBLE, layout.getChildAt(1).getVisibility());
    }
}
