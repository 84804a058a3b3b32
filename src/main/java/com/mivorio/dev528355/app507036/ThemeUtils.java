package com.mivorio.dev528355.app507036;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a screen's theme, e.g. the toolbar theme that the music
 * controls take their icon colours from.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of a theme attribute, 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
