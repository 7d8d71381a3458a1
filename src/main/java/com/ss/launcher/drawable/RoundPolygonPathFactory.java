/*
 * Builds a regular polygon with rounded corners, centered in the box and sized from its smaller
 * side. createPath turns the ratios into pixel radii. constructPolygonPath then picks a circle, a
 * sharp polygon or a polygon whose corners are arcs, and rotates the last two about the center.
 */
package com.ss.launcher.drawable;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class RoundPolygonPathFactory implements PathFactory {
    private int sides;
    private float radiusRatio;
    private float scale;
    private float rotation;

    /**
     * @param radiusRatioValue corner radius relative to the smaller side of the bounds
     */
    public RoundPolygonPathFactory(int sidesValue, float radiusRatioValue, float scaleValue, float rotationValue) {
        sides = sidesValue;
        radiusRatio = radiusRatioValue;
        scale = scaleValue;
        rotation = rotationValue;
    }

    @Override
    public Path createPath(int w, int h) {
        Path path = new Path();
        float d = Math.min(w, h);
        float r = d * radiusRatio;
        // For 100x80 with radiusRatio 0.1 and scale 1, d is 80, the corner radius is 8 and the
        // circumradius is 40 around (50, 40).
        constructPolygonPath(path, sides, w / 2f, h / 2f, d / 2f * scale, r, rotation);
        return path;
    }

    private static void constructPolygonPath(Path path, int sides, float x, float y, float radius, float cornerRadius, float rotate) {
        path.reset();
        // This is the apothem, the distance from center to edge midpoint: for 4 sides and radius
        // 40 it is 40·cos45° ≈ 28.3. A corner radius larger than that cannot fit, so a circle of
        // that size is drawn and rotation is skipped.
        float w = (float)(radius * Math.cos(toRadians(180.0 / sides)));
        if (w < cornerRadius) {
            path.addCircle(x, y, w, Path.Direction.CW);
        } else {
            if (Math.abs(cornerRadius) < 0.01) {
                constructNonRoundedPolygonPath(path, sides, x, y, radius);
            } else {
                constructRoundedPolygonPath(path, sides, x, y, radius, cornerRadius);
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate, x, y);
            path.transform(matrix);
        }
    }

    private static void constructNonRoundedPolygonPath(Path path, int sides, float x, float y, float radius) {
        for (int i = 0; i < sides; i++) {
            // Vertex 0 sits at angle 0, straight right of center; since screen y grows downward,
            // rising angles step clockwise.
            double angle = i * (360.0 / sides);
            float b = (float)(x + radius * Math.cos(toRadians(angle)));
            float c = (float)(y + radius * Math.sin(toRadians(angle)));
            if (i == 0) {
                path.moveTo(b, c);
            } else {
                path.lineTo(b, c);
            }
        }
        path.close();
    }

    private static void constructRoundedPolygonPath(Path path, int sides, float x, float y, float radius, float cornerRadius) {
        double interiorAngle = 90 - 180.0 / sides;
        float startAngle = (float)(90 - interiorAngle);
        // Arc centers move inward from the vertices, and each arc sweeps 2·startAngle, which is
        // 360/sides degrees centered on its vertex direction. For a square with radius 40 and
        // corner 8, startAngle is 45, centers sit at 40 − 8/sin45° ≈ 28.7 and each arc spans 90°.
        double circumCircleRadius = radius - cornerRadius / Math.sin(toRadians(interiorAngle));
        RectF rectF = new RectF();
        for (int i = 0; i < sides; i++) {
            double angle = i * (360.0 / sides);
            float b = (float)(x + circumCircleRadius * Math.cos(toRadians(angle)));
            float c = (float)(y + circumCircleRadius * Math.sin(toRadians(angle)));
            rectF.set(b - cornerRadius, c - cornerRadius, b + cornerRadius, c + cornerRadius);
            // arcTo without forceMoveTo joins each arc to the previous one with a straight edge.
            path.arcTo(rectF, (float)(angle - startAngle), 2 * startAngle);
        }
        path.close();
    }

    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180F;
    }
}
