// Stand-in for the image loader's builder, Glide's GlideBuilder: the decode format a module sets.
package com.bumptech.glide;

public class GlideBuilder {
    public com.bumptech.glide.load.DecodeFormat decodeFormat;
}
