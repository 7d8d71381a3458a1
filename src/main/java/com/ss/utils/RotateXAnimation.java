package com.ss.utils;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about its X axis through (centerX, centerY) with a Camera. depthZ moves it along
 * Z as it turns: away from the viewer, or back toward it when reverse is true.
 */
public class RotateXAnimation extends Animation {
    private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
    private final boolean reverse;
    private final Camera camera = new Camera();

    public RotateXAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    /**
     * z is in the Camera's inches (-8 by default), scaled by density as ViewCube does.
     */
    public void setCameraLocation(Context context, float z) {
        camera.setLocation(0, 0, z * context.getResources().getDisplayMetrics().density);
    }

    protected void rotate(Camera camera, float degrees) {
        camera.rotateX(degrees);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.translate(0, 0, depthZ * (reverse ? 1 - interpolatedTime : interpolatedTime));
        rotate(camera, fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
