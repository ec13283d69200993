package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Resource ids that the widgets read under their own names.
 */
public final class ResourceIds {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
