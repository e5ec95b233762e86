// Stand-in for FloatingView (not served): PathPosition, a point on a floating path.
package com.ufreedom.floatingview.transition;

public class PathPosition {

    public final float x;
    public final float y;

    public PathPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
