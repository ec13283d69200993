package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * GlideConfiguration sets the default decode format for Glide.
 */
public class GlideConfiguration implements a {
    /**
     * Sets only field g on the builder to PREFER_ARGB_8888; every other builder setting stays as
     * it was.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
