// Stand-in for FloatingView (not served): BaseFloatingPathTransition, a floating animation along
// the path its subclass supplies; positions run from 0 to the path length.
package com.ufreedom.floatingview.transition;

import android.graphics.PathMeasure;

public abstract class BaseFloatingPathTransition {

    private PathMeasure mPathMeasure;
    private final float[] mPosition = new float[2];

    public abstract FloatingPath getFloatingPath();

    public abstract void applyFloating(YumFloating yumFloating);

    public float getStartPathPosition() {
        return 0;
    }

    public float getEndPathPosition() {
        return getPathMeasure().getLength();
    }

    public PathPosition getFloatingPosition(float progress) {
        getPathMeasure().getPosTan(progress, mPosition, null);
        return new PathPosition(mPosition[0], mPosition[1]);
    }

    private PathMeasure getPathMeasure() {
        if (mPathMeasure == null) {
            mPathMeasure = getFloatingPath().getPathMeasure();
        }
        return mPathMeasure;
    }
}
