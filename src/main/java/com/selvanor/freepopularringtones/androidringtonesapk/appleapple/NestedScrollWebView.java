/*
 * Makes a WebView act as a nested scrolling child on the vertical axis, forwarding every
 * NestedScrollingChild call to a NestedScrollingChildHelper created in the constructors.
 * onTouchEvent starts a nested scroll on ACTION_DOWN and offers each move's delta to the parent
 * before and after the WebView's own share. It stops the nested scroll on up, cancel or a second
 * pointer, while nestedOffsetY tracks how far the parent has shifted this view during one gesture.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * NestedScrollWebView participates in the nested scroll protocol.
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Filled by the helper with the parent's shift of this view in the window during a dispatch;
     * only index 1, the y value, is read.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Filled by the helper with the part of the offered delta that the parent consumed in
     * pre-scroll; index 1 holds the y share.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Y of the previous touch event, corrected for parent shifts, from which each move's delta is
     * computed.
     */
    private int lastY;
    /**
     * Sum of the parent's y shifts during the current gesture, reset to 0 on ACTION_DOWN.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;


    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // The helper's dispatch methods do nothing while it is disabled, so it is enabled as soon
        // as it exists.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // 0: touch input type
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.nestedScrollingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up: lastY 500 and eventY 480 give deltaY 20, a
                // request to scroll the content down by 20.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // The parent gets the first share: if it consumed 8 of 20, only 12 is left for
                    // the WebView.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's window shift keeps the next delta measured against the
                // content rather than the moved view.
                lastY = eventY - scrollOffset[1];
                // Clamps only at the top: from scrollY 5 with deltaY -12, newScrollY is 0,
                // dyConsumed is -5, and the remaining -7 is handed to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView scrolls with the copy shifted by the parent's offsets, and the copy
                // obtained above is recycled right after.
                returnValue = super.onTouchEvent(event);
                event.recycle();

                break;
            }
            case MotionEvent.ACTION_DOWN: {
                lastY = eventY;
                // start NestedScroll, 2: vertical axis
                startNestedScroll(2);

                returnValue = super.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // end NestedScroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
            }
            default:
                break;
        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is touch input, the same type used by hasNestedScrollingParent and
        // stopNestedScroll.
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}
