// Stand-in for the image loader's DecodeFormat under its obfuscated name.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
