// Stand-in for the image loader's module interface (Glide's GlideModule) under its obfuscated
// name; a module adjusts the builder's options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
