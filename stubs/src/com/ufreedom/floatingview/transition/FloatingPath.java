// Stand-in for FloatingView (not served): FloatingPath, the path a floating view travels along.
package com.ufreedom.floatingview.transition;

import android.graphics.Path;
import android.graphics.PathMeasure;

public class FloatingPath {

    private final PathMeasure mPathMeasure;

    private FloatingPath(Path path, boolean forceClosed) {
        mPathMeasure = new PathMeasure(path, forceClosed);
    }

    public static FloatingPath create(Path path, boolean forceClosed) {
        return new FloatingPath(path, forceClosed);
    }

    PathMeasure getPathMeasure() {
        return mPathMeasure;
    }
}
