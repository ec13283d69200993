package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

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
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        int w = drawable.getIntrinsicWidth();
        view.measure(MeasureSpec.makeMeasureSpec(3 * w / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(3 * w, MeasureSpec.AT_MOST));
        assertEquals(3 * w / 2, view.getMeasuredWidth());
        assertEquals(3 * w / 4, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutDrawsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertTrue(!layout.willNotDraw());
        layout.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }
}
