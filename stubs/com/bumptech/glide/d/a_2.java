package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Stands in for Glide's module interface under an obfuscated name that no package serves. It is the real
 * GlideModule (Glide 3.8.0), handing applyOptions on to a(builder).
 */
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
