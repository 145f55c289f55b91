package com.mivorio.dev455392.app1067059;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that sets the preferred bitmap format.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * Only the decode format setting is changed; the builder's other settings keep their defaults.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps in the full-quality ARGB_8888 format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
