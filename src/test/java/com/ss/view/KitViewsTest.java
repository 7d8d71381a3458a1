/*
 * Builds each view in code, sizes it inside a FrameLayout or LinearLayout, shows that in an
 * activity and draws the view alone into an offscreen bitmap, then checks single pixels or view
 * state against the colours and sizes it set. Native graphics mode makes canvas drawing write real
 * pixels, which getPixel reads back. Animated views are stepped either by KitHost.frames, which
 * draws the window every 16 ms, or by driving their Animation by hand with explicit times.
 */
package com.ss.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each view of K8 laid out in an activity and drawn, read back pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitViewsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own activity and its
     * views never share a window with another test's.
     */
    private final Activity activity = KitHost.activity();

    /**
     * Gives the view an exact w by h size and lets KitHost.show pass 50 ms on the main looper,
     * after which the tests rely on getWidth and getHeight being w and h.
     */
    private FrameLayout host(View view, int w, int h) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(w, h));
        KitHost.show(root);
        return root;
    }

    /**
     * Draws only this view, at its own size, so pixel (0, 0) is the view's top-left corner and not
     * the window's; the view must already be laid out, since createBitmap rejects a zero width or
     * height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A solid rectangle with a set intrinsic size, so image views can be checked for scaling and
     * overflow against known dimensions.
     */
    private static Drawable block(int color, int w, int h) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(w);
        drawable.setIntrinsicHeight(h);
        return drawable;
    }

    @Test
    public void arcProgressDrawsTheDoneShareInTheFirstColour() {
        // A 100 by 100 arc at value 25, red then blue: the asserts show the first colour running
        // clockwise from 12 o'clock for a quarter of the circle and the second covering the rest.
        ArcProgressView arc = new ArcProgressView(activity);
        host(arc, 100, 100);
        arc.setColor(Color.RED, Color.BLUE);
        arc.setValue(25);
        // The first check ORs full alpha into the pixel, so only its red, green and blue must
        // match; (84, 16) lies 34 px right of and above the centre (50, 50), at 45 degrees.
        Bitmap bitmap = draw(arc);
        // 45 degrees past 12 o'clock is inside the first quarter; 270 is past it.
        assertEquals(Color.RED, bitmap.getPixel(50 + 34, 50 - 34) | 0xff000000);
        // Pixel (0, 50) is on the left edge at mid height, 270 degrees past 12 o'clock, so it must
        // show blue and no red.
        assertTrue(Color.blue(bitmap.getPixel(0, 50)) > 0 && Color.red(bitmap.getPixel(0, 50)) == 0);
    }

    @Test
    public void coloredImageAndFloatingButtonTakeTheirColours() {
        // A white image shows exactly the set colour: green at rest, then magenta after
        // setPressed(true), which the next draw picks up without any wait.
        ColoredImageView image = new ColoredImageView(activity);
        image.setImageDrawable(block(Color.WHITE, 40, 40));
        image.setColored(Color.GREEN);
        image.setPressedColor(Color.MAGENTA);
        host(image, 40, 40);
        assertEquals(Color.GREEN, draw(image).getPixel(20, 20));
        image.setPressed(true);
        assertEquals(Color.MAGENTA, draw(image).getPixel(20, 20));

        // The centre (28, 28) of the 56 by 56 button is checked against a range, blue above 150
        // and red below 50, not an exact match with rgb(0, 0, 200).
        FloatingButton button = new FloatingButton(activity);
        button.setButtonColor(Color.rgb(0, 0, 200));
        host(button, 56, 56);
        int center = draw(button).getPixel(28, 28);
        assertTrue(Color.blue(center) > 150 && Color.red(center) < 50);
    }

    @Test
    public void roundedFrameCutsItsCorners() {
        // With a radius of 20 on a 100 by 100 frame, the centre shows the yellow child while the
        // corner pixels (0, 0) and (99, 99) have zero alpha, so the child is clipped to the
        // rounded outline.
        RoundedFrameLayout rounded = new RoundedFrameLayout(activity);
        View child = new View(activity);
        child.setBackgroundColor(Color.YELLOW);
        rounded.addView(child);
        rounded.setRoundRadius(20);
        host(rounded, 100, 100);
        Bitmap bitmap = draw(rounded);
        assertEquals(Color.YELLOW, bitmap.getPixel(50, 50));
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(99, 99)));
    }

    @Test
    public void mirrorShowsItsSourceScaled() {
        // The source is 200 by 100 and the mirror 100 by 50, half each way; the mirror's centre
        // (50, 25) must show the cyan source. setView is called before the column is shown, so the
        // mirror has to follow a source laid out later.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View source = new View(activity);
        source.setBackgroundColor(Color.CYAN);
        MirrorView mirror = new MirrorView(activity);
        column.addView(source, new LinearLayout.LayoutParams(200, 100));
        column.addView(mirror, new LinearLayout.LayoutParams(100, 50));
        mirror.setView(source);
        KitHost.show(column);
        assertSame(source, mirror.getView());
        Bitmap bitmap = draw(mirror);
        assertEquals(Color.CYAN, bitmap.getPixel(50, 25));
    }

    @Test
    public void marqueeRunsOnlyForAnImageThatOverflows() {
        // CENTER_CROP scales the 300 by 100 block by max(100 / 300, 100 / 100) = 1 to fill the 100
        // by 100 view, leaving it 300 wide, 200 px more than the view, so needMarquee is true.
        MarqueeImageView marquee = new MarqueeImageView(activity);
        marquee.setScaleType(ImageView.ScaleType.CENTER_CROP);
        marquee.setImageDrawable(block(Color.RED, 300, 100));
        host(marquee, 100, 100);
        assertTrue(marquee.needMarquee());
        // Over 1000 ms scrollX reaches -100 at 250 ms and 100 at 750 ms, half the 200 px overflow
        // on each side, and stopping puts it back to 0.
        ValueAnimator marqueeAnimation = marquee.startMarqueeAnimation(1000, 0);
        assertTrue(marquee.isRunningMarquee());
        // A quarter of the way it shows one edge, at three quarters the other.
        marqueeAnimation.setCurrentPlayTime(250);
        assertEquals(-100, marquee.getScrollX());
        marqueeAnimation.setCurrentPlayTime(750);
        assertEquals(100, marquee.getScrollX());
        marquee.stopMarqueeAnimation();
        assertEquals(0, marquee.getScrollX());

        // A 110 px block also scales by 1 and overflows by only 10 px, which needMarquee reports
        // as false.
        marquee.setImageDrawable(block(Color.RED, 110, 100));
        assertFalse(marquee.needMarquee());
    }

    @Test
    public void animatedImageAndTextEndOnTheNewContent() {
        // Each animated setter is given new content and the row is drawn through 1000 ms of
        // frames, since a view animation advances only when its view is drawn; after that the
        // image holds the second drawable and the text the new string.
        AnimateImageView image = new AnimateImageView(activity);
        AnimateTextView text = new AnimateTextView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.addView(image, new LinearLayout.LayoutParams(40, 40));
        row.addView(text);
        KitHost.show(row);

        Drawable first = new ColorDrawable(Color.RED), second = new ColorDrawable(Color.BLUE);
        image.setImageDrawableWithAnimation(first);
        // With no drawable before it, the first one is in place right away, with no frames passed.
        assertSame(first, image.getDrawable());
        image.setImageDrawableWithAnimation(second);
        text.setTextWithAnimation("Activated");
        KitHost.frames(row, 1000);
        assertSame(second, image.getDrawable());
        assertEquals("Activated", text.getText().toString());

        // A clear asked for while the new image fades in removes it.
        image.setImageDrawableWithAnimation(first);
        // Drives the swap by hand from start time 0: at 300 ms the new drawable is already set, so
        // it is fading in; after null is asked for, stepping to 1000 and then 1300 ms ends with no
        // drawable.
        Animation swap = image.getAnimation();
        Transformation at = new Transformation();
        swap.setStartTime(0);
        swap.getTransformation(300, at);
        assertSame(first, image.getDrawable());
        image.setImageDrawableWithAnimation(null);
        swap.getTransformation(1000, at);
        swap.getTransformation(1300, at);
        assertNull(image.getDrawable());
    }

    @Test
    public void theCategoryDividerDrawsAcrossItsParent() {
        FrameLayout parent = new FrameLayout(activity);
        // The attribute set is empty, built only because this constructor takes one.
        PreferenceCategoryDivider divider = new PreferenceCategoryDivider(activity, Robolectric.buildAttributeSet().build());
        divider.setImageDrawable(new ColorDrawable(Color.GREEN));
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 10);
        params.leftMargin = 30;
        parent.addView(divider, params);
        host(parent, 200, 40);
        // Given 100 px and a 30 px left margin in a 200 px parent, the divider still lays out 200
        // wide, and green shows at x 100 of the parent.
        assertEquals(200, divider.getWidth());
        Bitmap bitmap = draw(parent);
        assertEquals(Color.GREEN, bitmap.getPixel(100, 5));
    }
}
