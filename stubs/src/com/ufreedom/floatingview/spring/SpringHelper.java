// Stand-in for FloatingView (not served, its Rebound springs included): SpringHelper, a spring from
// a start to an end value, played here as an overshooting animation whose bounce follows the
// bounciness and whose length follows the speed.
package com.ufreedom.floatingview.spring;

import android.animation.ValueAnimator;
import android.view.animation.OvershootInterpolator;

import com.ufreedom.floatingview.transition.YumFloating;

public class SpringHelper {

    private final double mStartValue;
    private final double mEndValue;
    private final double mBounciness;
    private final double mSpeed;
    private SimpleReboundListener mReboundListener;

    private SpringHelper(double startValue, double endValue, double bounciness, double speed) {
        mStartValue = startValue;
        mEndValue = endValue;
        mBounciness = bounciness;
        mSpeed = speed;
    }

    public static SpringHelper createWithBouncinessAndSpeed(double startValue, double endValue, double bounciness,
                                                            double speed) {
        return new SpringHelper(startValue, endValue, bounciness, speed);
    }

    public SpringHelper reboundListener(SimpleReboundListener reboundListener) {
        mReboundListener = reboundListener;
        return this;
    }

    public void start(YumFloating yumFloating) {
        // Overshoot tension is bounciness / 7 and duration is 10000 / speed ms, so bounciness 7
        // and speed 10 give tension 1 over 1000 ms; the library runs a Rebound spring that has no
        // fixed length.
        ValueAnimator animator = ValueAnimator.ofFloat((float) mStartValue, (float) mEndValue);
        animator.setInterpolator(new OvershootInterpolator((float) (mBounciness / 7)));
        animator.setDuration((long) (10000 / mSpeed));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mReboundListener != null) {
                    mReboundListener.onReboundUpdate((float) animation.getAnimatedValue());
                }
            }
        });
        animator.start();
    }
}
