/*
 * Fills the whole w by h box with a rounded rectangle whose corner radii scale with each side;
 * radius 0.25 on 100x80 gives 25 by 20 corners.
 */
package com.ss.launcher.drawable;

import android.graphics.Path;

public class RoundRectPathFactory implements PathFactory {
    private float radius;

    /**
     * @param radius in 0~1: rate to width/height
     */
    public RoundRectPathFactory(float radius) {
        this.radius = radius;
    }

    @Override
    public Path createPath(int w, int h) {
        Path path = new Path();
        path.addRoundRect(0, 0, w, h, w * radius, h * radius, android.graphics.Path.Direction.CW);
        return path;
    }
}
