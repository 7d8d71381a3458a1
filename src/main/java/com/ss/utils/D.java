/*
 * Bitmap helpers for icons: trim removes nearly transparent border rings from a bitmap or bitmap
 * drawable, and drawableToBitmap renders a non-bitmap drawable into a new ARGB_8888 bitmap.
 * Trimming tests rings from the outside in with canTrimOff and copies the remaining centre onto a
 * smaller canvas. On failure the methods hand back the input or null rather than throwing.
 */
package com.ss.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class D {

    /**
     * Only a BitmapDrawable is trimmed; any other drawable, and a bitmap with nothing to trim,
     * comes back as the same object.
     */
    public static Drawable trim (Context context, Drawable src) {
        if (src instanceof BitmapDrawable) {
            Bitmap sourceBitmap = ((BitmapDrawable) src).getBitmap();
            Bitmap trimmedBitmap = trim(sourceBitmap);
            // Reference comparison: trim returns the same bitmap when it removed nothing or ran
            // out of memory.
            if (sourceBitmap != trimmedBitmap) {
                src = new BitmapDrawable(context.getResources(), trimmedBitmap);
            }
        }
        return src;
    }

    public static Bitmap trim (Bitmap orig) {
        if (orig == null)
            return null;
        // Trims at most a tenth of the width from each side, and always leaves at least one row.
        // If every ring up to that depth can be dropped, all of it is trimmed.
        int off = Math.min(orig.getWidth() / 10, (orig.getHeight() - 1) / 2);
        // Stops at the first ring with a visible pixel; e.g. on a 100x100 bitmap off starts at
        // min(10, 49) = 10, and if ring 3 fails, off becomes 3 and 3 pixels go from each side.
        for (int i = 0; i < off; i++) {
            if (canTrimOff(orig, i))
                continue;
            off = i;
            break;
        }
        if (off > 0) {
            // Avoid out of memory errors
            try {

                Bitmap bitmap = Bitmap.createBitmap(orig.getWidth() - 2 * off, orig.getHeight() - 2 * off, Bitmap.Config.ARGB_8888);
                // Keeping the source density stops the copy from being scaled differently from the
                // source when drawn.
                bitmap.setDensity(orig.getDensity());
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                // Drawing at (-off, -off) shifts the source so its inner area lands at the new
                // bitmap's origin; the overhang is clipped.
                canvas.drawBitmap(orig, -off, -off, null);
                return bitmap;

            } catch (OutOfMemoryError ex) {
                return orig;
            }
        }

        return orig;
    }

    /**
     * True when ring off, the one-pixel frame off pixels in from each edge, has alpha of at most
     * 20 everywhere. The first loop covers the top and bottom rows, the second the left and right
     * columns without the corners the rows already checked.
     */
    private static boolean canTrimOff (Bitmap orig, int off) {
        for (int x = off; x < orig.getWidth() - off; x++) {
            if (Color.alpha(orig.getPixel(x, off)) > 20 || Color.alpha(orig.getPixel(x, orig.getHeight() - off - 1)) > 20)
                return false;
        }
        for (int y = off + 1; y < orig.getHeight() - off - 1; y++) {
            if (Color.alpha(orig.getPixel(off, y)) > 20 || Color.alpha(orig.getPixel(orig.getWidth() - off - 1, y)) > 20)
                return false;
        }
        return true;
    }

    public static Bitmap drawableToBitmap (Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned as is, so the result shares its pixels with
            // the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables with no intrinsic size report -1; the floor of 2 keeps createBitmap from
        // getting a zero or negative size.
        int intrinsicWidth = Math.max(drawable.getIntrinsicWidth(), 2);
        int intrinsicHeight = Math.max(drawable.getIntrinsicHeight(), 2);

        Bitmap bm = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bm = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(D.class.getName(), "Failed to create bitmap from drawable!");
        }
        return bm;
    }

    /**
     * Like the one-argument form but at a given size; a zero or negative width or height makes
     * createBitmap throw, and the catch then returns null.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bm = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            bm = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(D.class.getName(), "Failed to create bitmap from drawable!");
        }
        return bm;
    }

    private D () {
    }
}
