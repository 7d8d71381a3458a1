/*
 * Builds the mask outline for a w by h icon in local coordinates starting at 0,0.
 */
package com.ss.launcher.drawable;

import android.graphics.Path;

public interface PathFactory {
    Path createPath(int w, int h);
}
