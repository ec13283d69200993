/*
 * Captures the hardware canvas's maximum bitmap width and height into TextureLimits on this
 * layout's first draw. The constructors turn drawing on so that onDraw is called at all, and
 * onDraw turns it off again, so the capture is attempted on one pass only.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * MaxTextureSizeLinearLayout obtains the maximum texture size from the rendering layer.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Software canvases and devices below API 14 leave TextureLimits unchanged, yet drawing is
        // still switched off below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        setWillNotDraw(true);
    }

}
