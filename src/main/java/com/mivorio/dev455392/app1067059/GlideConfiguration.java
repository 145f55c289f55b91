package com.mivorio.dev455392.app1067059;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that sets the preferred bitmap format.
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format setting is changed; the builder's other settings keep their defaults.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps in the full-quality ARGB_8888 format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
