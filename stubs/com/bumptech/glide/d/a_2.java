/*
 * Stand-in for Glide's module interface under its obfuscated name com.bumptech.glide.d.a_2: it is the real
 * com.bumptech.glide.module.GlideModule (Glide 3.8.0), handing applyOptions on to a(builder).
 */
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public interface a_2 extends GlideModule {
    void a(GlideBuilder builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        a(builder);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
