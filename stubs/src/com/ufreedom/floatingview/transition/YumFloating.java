// Stand-in for FloatingView (not served): YumFloating, the handle a transition moves, scales and
// fades; clear() takes the floating view off the screen.
package com.ufreedom.floatingview.transition;

import android.view.View;
import android.view.ViewGroup;

public class YumFloating {

    private final View mTargetView;

    public YumFloating(View targetView) {
        mTargetView = targetView;
    }

    public void setTranslationX(float translationX) {
        mTargetView.setTranslationX(translationX);
    }

    public void setTranslationY(float translationY) {
        mTargetView.setTranslationY(translationY);
    }

    public void setAlpha(float alpha) {
        mTargetView.setAlpha(alpha);
    }

    public void setScaleX(float scaleX) {
        mTargetView.setScaleX(scaleX);
    }

    public void setScaleY(float scaleY) {
        mTargetView.setScaleY(scaleY);
    }

    public void clear() {
        if (mTargetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mTargetView.getParent()).removeView(mTargetView);
        }
    }
}
