/*
 * Outlines a squircle inscribed in the largest centered square of the w by h box, for use as an
 * icon mask.
 */
package com.ss.launcher.drawable;

import android.graphics.Matrix;
import android.graphics.Path;

public class SquirclePathFactory implements PathFactory {
    @Override
    public Path createPath(int w, int h) {
        int d = Math.min(w, h);
        // r is rounded up, so d 99 gives r 50. For w 120 and h 100, d is 100, r is 50 and the
        // offset is (10, 0).
        int r = (d + 1) / 2;
        return getSquirclePath((w - d) / 2, (h - d) / 2, r);
    }

    /** Traces the curve |x|^3 + |y|^3 = r^3 and moves it to the given offset. */
    private static Path getSquirclePath(int cx, int cy, int r) {
        double k = r * r * r;
        Path path = new Path();
        path.moveTo(-r, 0);
        // One point per integer x: this pass runs along positive y and the next returns along
        // negative y, closing the outline.
        for (int x = -r; x <= r; x++) {
            path.lineTo(x, (float)Math.cbrt(k - Math.abs(x * x * x)));
        }
        for (int x = r; x >= -r; x--) {
            path.lineTo(x, (float)-Math.cbrt(k - Math.abs(x * x * x)));
        }
        path.close();
        Matrix matrix = new Matrix();
        matrix.postTranslate(cx + r, cy + r);
        path.transform(matrix);

        return path;
    }

}
