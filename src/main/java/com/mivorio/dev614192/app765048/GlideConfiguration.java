package com.mivorio.dev614192.app765048;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images are preferred in ARGB_8888 rather than a lower-bit format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
