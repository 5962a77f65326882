package com.ixlerel.dev17782.app715443;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Prefers ARGB_8888 decoding, which keeps full colour and alpha at four bytes per pixel.
     */
    @Override
    public final void a(f_2 builder) {
        // Apply Bitmap Quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
