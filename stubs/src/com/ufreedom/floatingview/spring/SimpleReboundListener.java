// Stand-in for FloatingView (not served): SimpleReboundListener, told each new value of a spring.
package com.ufreedom.floatingview.spring;

public abstract class SimpleReboundListener {

    public abstract void onReboundUpdate(double currentValue);
}
