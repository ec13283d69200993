// Stand-in for the support library's NestedScrollingChildHelper; hands the child view's
// nested scrolling on to the framework ViewParent nested-scroll calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    /** The parent that accepted the current nested scroll, or null. */
    private ViewParent parent;
    /** Whether nested scrolling is enabled. */
    public boolean nestedScrollingEnabled;
    private int startX;
    private int startY;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Enables or disables nested scrolling; disabling stops a scroll in progress. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (!enabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    /** Whether a parent takes part in the current nested scroll (only touch scrolls are kept). */
    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    /** Starts a nested scroll along the axes, finding the first parent that accepts it. */
    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    /** Ends the current nested scroll. */
    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /** Offers the parent the scroll this view consumed and what it left. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                markPosition(offsetInWindow);
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                measureShift(offsetInWindow);
                return true;
            }
            clear(offsetInWindow);
        }
        return false;
    }

    /** Offers the parent a scroll before this view takes it; consumed gets what the parent took. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null) {
            if (dx != 0 || dy != 0) {
                if (consumed == null) {
                    consumed = new int[2];
                }
                consumed[0] = 0;
                consumed[1] = 0;
                markPosition(offsetInWindow);
                parent.onNestedPreScroll(view, dx, dy, consumed);
                measureShift(offsetInWindow);
                return consumed[0] != 0 || consumed[1] != 0;
            }
            clear(offsetInWindow);
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private void markPosition(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            startX = offsetInWindow[0];
            startY = offsetInWindow[1];
        }
    }

    /** Leaves in offsetInWindow how far the parent moved this view since markPosition. */
    private void measureShift(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= startX;
            offsetInWindow[1] -= startY;
        }
    }

    private static void clear(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
