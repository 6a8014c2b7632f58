/*
 * Turns touches on the bubble into window moves and a double-tap exit. The drag listener edits the
 * LayoutParams it shares with the service and applies them through WindowManager. A separate
 * listener on the collapse view calls the callback's stopService when two touches land less than
 * 200 ms apart.
 */
package com.obbenia.bitcoinbubble;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

class FloatingViewTouchHandler {
    private final View mFloatingView;
    private final WindowManager.LayoutParams params;
    private final WindowManager mWindowManager;
    private final TouchHandlerCallback touchHandlerCallback;
    /**
     * Time of the previous touch in milliseconds; it starts at 0, so the first touch never counts
     * as a double tap.
     */
    private long lastTap;
    private long DOUBLE_TAP_TIME = 200;

    public FloatingViewTouchHandler(View floatingView,
                                    WindowManager.LayoutParams params,
                                    WindowManager windowManager,
                                    TouchHandlerCallback handlerCallback) {

        this.mFloatingView = floatingView;
        this.params = params;
        this.mWindowManager = windowManager;
        this.touchHandlerCallback = handlerCallback;
        handleDoubleTapForExit();
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the window position and raw screen point at touch-down; every move
                    // is measured from these.
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Offset is the current raw point minus the touch-down point, e.g. down at
                    // (300, 500) with the window at (0, 100), then moving to (350, 520), puts the
                    // window at (50, 120).
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    mWindowManager.updateViewLayout(mFloatingView, params);
                    return true;
            }
            return false;
        }
    };

    private void handleDoubleTapForExit() {
        RelativeLayout closeButtonCollapsed = mFloatingView.findViewById(R.id.collapse_view);
        closeButtonCollapsed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                long thisTime = System.currentTimeMillis();

                if (thisTime - lastTap < DOUBLE_TAP_TIME) {
                    touchHandlerCallback.stopService();
                } else {
                    lastTap = thisTime;
                }

                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

    public interface TouchHandlerCallback {
        void stopService();
    }
}
