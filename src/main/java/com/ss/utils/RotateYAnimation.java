/*
 * Turns about the Y axis instead of X by overriding rotate(); the depth move and the pivot come
 * unchanged from RotateXAnimation.
 */
package com.ss.utils;

import android.graphics.Camera;

/**
 * RotateXAnimation about the Y axis.
 */
public class RotateYAnimation extends RotateXAnimation {
    public RotateYAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
    }

    @Override
    protected void rotate(Camera camera, float degrees) {
        camera.rotateY(degrees);
    }
}
