package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * The largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout last read it.
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
