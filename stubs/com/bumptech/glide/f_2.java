// Stand-in for the image loader's builder (Glide's GlideBuilder) under its obfuscated name: the
// decode format a module sets.
package com.bumptech.glide;

public class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
