// Stand-in for the image loader's module interface, Glide's GlideModule, its method under its
// obfuscated name; a module adjusts the builder's options.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    void a(GlideBuilder builder);
}
