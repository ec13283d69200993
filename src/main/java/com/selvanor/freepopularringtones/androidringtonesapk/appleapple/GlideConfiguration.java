package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * GlideConfiguration sets the default decode format for Glide.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Sets only the decode format on the builder to PREFER_ARGB_8888; every other builder setting stays as
     * it was.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 decoding.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
