/*
 * Drives the repeats with one self-rescheduling Runnable on a Handler. downView remembers the
 * pressed view, so repeats pass it to the listener and release can clear its pressed state.
 */
package com.ixlebex.idolinkz;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on touch down, then again after initialInterval and every normalInterval
 * milliseconds while the view stays pressed.
 */
public class RepeatListener implements View.OnTouchListener {

    /**
     * Handler() binds to the Looper of the thread that builds this listener, so construct it on a
     * thread that has a Looper, normally the main thread.
     */
    private final Handler handler = new Handler();

    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;

    private View downView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: with initialInterval 400 and normalInterval 100, clicks fire at 0, 400, 500
            // and 600 ms while the view is held.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(downView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing any pending run first keeps a second touch down from stacking two
                // repeat chains.
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initialInterval);
                downView = view;
                downView.setPressed(true);
                clickListener.onClick(view);
                // Returning true consumes the touch, so the view's own click handling does not
                // run; actions other than down, up and cancel return false.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                if (downView != null) {
                    downView.setPressed(false);
                    downView = null;
                }
                return true;
        }

        return false;
    }
}
