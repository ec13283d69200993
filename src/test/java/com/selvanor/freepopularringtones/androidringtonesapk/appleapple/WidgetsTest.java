/*
 * Checks three custom views under Robolectric: how AspectRatioImageView sizes itself against its
 * measure limits, that MaxTextureSizeLinearLayout stops drawing after its first draw, and how
 * NestedScrollWebView hands a touch scroll to a nested-scrolling parent. Each test builds its view
 * directly and calls its measure, draw or touch methods by hand.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsTheDrawableInBothLimits() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "fitWidth|fitHeight").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // With the display density as target, the intrinsic size is the bitmap scaled to the
        // screen and keeps its 2:1 ratio; the limits below scale from that w.
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        int w = drawable.getIntrinsicWidth();
        view.measure(MeasureSpec.makeMeasureSpec(3 * w / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(3 * w, MeasureSpec.AT_MOST));
        // With w = 200 the limits are 300 wide and 600 high. Filling the width gives 300 by 150,
        // well inside 600, so the width is the binding limit and the image grows past its own
        // size.
        assertEquals(3 * w / 2, view.getMeasuredWidth());
        assertEquals(3 * w / 4, view.getMeasuredHeight());
        // In a vertical scroll the height is unspecified, and the width alone limits the image.
        view.measure(MeasureSpec.makeMeasureSpec(3 * w / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(3 * w / 2, view.getMeasuredWidth());
        assertEquals(3 * w / 4, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutDrawsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // Drawing starts enabled; onDraw switches it off, so the layout draws only once.
        assertTrue(!layout.willNotDraw());
        layout.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewOffersTheUnconsumedScrollToItsParent() {
        final int[] offered = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                    int dxUnconsumed, int dyUnconsumed) {
                offered[0] = dyConsumed;
                offered[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        // The arguments are down time, event time, action, x, y and meta state; the down at y 500
        // starts the nested scroll.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // The finger moves down by 25 at the top: nothing is consumed, all 25 go to the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 525, 0));
        assertEquals(0, offered[0]);
        // The scroll delta runs opposite to the finger, so moving from 500 to 525 leaves an
        // unconsumed dy of -25.
        assertEquals(-25, offered[1]);
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 525, 0));
        // Lifting the finger ends the nested scroll and releases the parent.
        assertTrue(!webView.hasNestedScrollingParent());
    }
}
