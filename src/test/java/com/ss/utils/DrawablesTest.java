/*
 * Checks drawable classes by the pixels they actually draw, using Robolectric's native graphics
 * mode. The heavy and dynamic drawable tests record the thread of every load in loaders, so they
 * can assert how many times the work ran and that it ran off the main thread. waitFor redraws,
 * sleeps and advances KitHost until the view's centre pixel shows the expected colour. The
 * remaining tests draw round-rect and shadow drawables into bitmaps and check D.trim and
 * D.drawableToBitmap by size, pixel and identity.
 */
package com.ss.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ss.view.KitHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawablesTest {
    private final Activity activity = KitHost.activity();
    /**
     * Each entry is the thread that ran one load or update.
     */
    private final List<Thread> loaders = new ArrayList<>();

    private ImageView show(Drawable drawable) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        // A fixed 40 by 40 size, so centre samples the same point every time.
        root.addView(view, new FrameLayout.LayoutParams(40, 40));
        KitHost.show(root);
        return view;
    }

    private static int centre(View view) {
        // A new bitmap per call, and each call draws the view again; the heavy test relies on this
        // to check that a second draw does not load again.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Draws until the view shows the colour, letting the worker and the main looper run. */
    private static void waitFor(View view, int color) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds, before the final assertion reports the
        // colour actually shown.
        for (int i = 0; i < 100 && centre(view) != color; i++) {
            Thread.sleep(20);
            KitHost.pass(20);
        }
        assertEquals(color, centre(view));
    }

    @Test
    public void aHeavyDrawableLoadsOffTheMainThreadOnItsFirstDraw() throws Exception {
        HeavyDrawable heavy = new HeavyDrawable() {
            @Override
            protected Drawable loadDrawable(Context context) {
                loaders.add(Thread.currentThread());
                return new ColorDrawable(Color.BLUE);
            }
        };
        // Nothing is loaded before the first draw, so no intrinsic width is known yet.
        assertEquals(-1, heavy.getIntrinsicWidth());
        ImageView view = show(heavy);
        waitFor(view, Color.BLUE);
        assertEquals(1, loaders.size());
        assertNotSame(Looper.getMainLooper().getThread(), loaders.get(0));
        centre(view);
        // A second draw reuses the loaded drawable instead of loading again.
        assertEquals(1, loaders.size());
    }

    /**
     * Records each update's thread in loaders and draws red after its first update and green after
     * any later one. shouldUpdate turns false after two updates, and any trim sets a flag.
     */
    private class Clock extends DynamicDrawable {
        private final String key;
        private Drawable current;
        private int updates;
        private boolean trimmed;

        Clock(Context context, String key) {
            super(context);
            this.key = key;
        }

        @Override
        protected Drawable getCurrentDrawable() {
            return current;
        }

        @Override
        protected boolean updateDrawable() {
            loaders.add(Thread.currentThread());
            // Only the first update gives RED, so a GREEN centre proves that at least two updates
            // ran.
            current = new ColorDrawable(++updates == 1 ? Color.RED : Color.GREEN);
            return true;
        }

        @Override
        protected boolean shouldUpdate() {
            return updates < 2;
        }

        @Override
        protected void trimCurrentDrawable() {
            trimmed = true;
        }

        @Override
        protected String getPreloadedKey() {
            // Instances with the same key share their last drawn look.
            return key;
        }

        @Override
        protected long getNextUpdateDelay() {
            return 1000;
        }
    }

    @Test
    public void aDynamicDrawableUpdatesInTheBackgroundAndSharesItsLastLook() throws Exception {
        Clock clock = new Clock(activity, "clock");
        ImageView view = show(clock);
        waitFor(view, Color.GREEN);
        assertTrue(loaders.size() >= 2);
        assertFalse(loaders.contains(Looper.getMainLooper().getThread()));
        ((Trimmable) clock).trim(activity);
        // The trim call reaches this subclass through trimCurrentDrawable.
        assertTrue(clock.trimmed);

        // A new one with the same key draws the shared look before its own update lands.
        Clock twin = new Clock(activity, "clock");
        // With updates already past 2, shouldUpdate is false, so any GREEN this instance shows
        // comes from the look shared under the key.
        twin.updates = 5;
        assertEquals(Color.GREEN, centre(show(twin)));
        // A different key with no updates has nothing shared and nothing current, so its centre
        // stays transparent.
        assertEquals(Color.TRANSPARENT, centre(show(new Clock(activity, "other") {
            @Override
            protected boolean shouldUpdate() {
                return false;
            }
        })));
    }

    @Test
    public void roundRectAndShadowDrawWhereTheyShould() {
        RoundRectDrawable round = new RoundRectDrawable(Color.MAGENTA, 10);
        Bitmap bitmap = D.drawableToBitmap(round, 40, 40);
        assertEquals(Color.MAGENTA, bitmap.getPixel(20, 20));
        // The corner pixel (0,0) falls outside the arc of radius 10 and stays see-through.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        Outline outline = new Outline();
        round.getOutline(outline);
        assertEquals(10, outline.getRadius(), 0);

        View src = new View(activity);
        src.setBackgroundColor(Color.BLACK);
        src.layout(0, 0, 20, 20);
        // The expected padding equals 4 minus the offset 2 on the left and top, and 4 plus 2 on
        // the right and bottom.
        ViewShadowDrawable shadow = new ViewShadowDrawable(src, Color.RED, 4, 2, 2);
        Rect padding = new Rect();
        assertTrue(shadow.getPadding(padding));
        assertEquals(new Rect(2, 2, 6, 6), padding);
        Bitmap shadowed = D.drawableToBitmap(shadow, 40, 40);
        // OR-ing in full alpha compares only the colour, since the shadow may be partly
        // see-through.
        assertEquals(Color.RED, shadowed.getPixel(16, 16) | 0xff000000);
        assertEquals(0, Color.alpha(shadowed.getPixel(39, 39)));
    }

    @Test
    public void trimDropsSeeThroughBordersAndDrawableToBitmapSizesFromTheDrawable() {
        Bitmap framed = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A default Paint fills black, leaving a see-through border 4 pixels wide; the trimmed
        // width is 96 minus 4, or 92.
        new Canvas(framed).drawRect(4, 4, 96, 96, new android.graphics.Paint());
        Bitmap trimmed = D.trim(framed);
        assertEquals(92, trimmed.getWidth());
        assertEquals(Color.BLACK, trimmed.getPixel(0, 0));
        Bitmap full = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.BLACK);
        // A bitmap with no see-through border comes back as the same object.
        assertSame(full, D.trim(full));
        Drawable trimmedDrawable = D.trim(activity, new BitmapDrawable(activity.getResources(), framed));
        assertEquals(92, ((BitmapDrawable) trimmedDrawable).getBitmap().getWidth());
        ColorDrawable plain = new ColorDrawable(Color.RED);
        // A ColorDrawable comes back as it is.
        assertSame(plain, D.trim(activity, plain));

        Bitmap sized = D.drawableToBitmap(new ColorDrawable(Color.RED));
        // A ColorDrawable has no intrinsic size, yet the test expects a 2-pixel bitmap filled with
        // its colour.
        assertEquals(2, sized.getWidth());
        assertEquals(Color.RED, sized.getPixel(1, 1));
        // A BitmapDrawable gives back its own bitmap, not a copy.
        assertSame(framed, D.drawableToBitmap(new BitmapDrawable(activity.getResources(), framed)));
    }
}
