/*
 * Glide module that sets Glide to decode images preferring the 32-bit ARGB_8888 bitmap format,
 * which keeps an alpha channel and full colour depth.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply Bitmap Quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
