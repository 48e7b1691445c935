package com.mivorio.dev689882.app735469;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding, which keeps alpha and full color at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
