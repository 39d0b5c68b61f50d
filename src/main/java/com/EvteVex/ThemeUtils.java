package com.EvteVex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, or 0 when the theme has none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, references are followed to the end, so resourceId is the final resource, not
        // an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Half opacity when the theme sets no disabledAlpha.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            alpha = value.getFloat();
        // Keeps the RGB bits and replaces the alpha. Alpha 0.5 rounds to 128, so 0xFF336699
        // becomes 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    /**
     * The colour an attribute of the theme gives, or 0 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the only requested attribute; 0, fully transparent, is returned when it
            // is missing.
            return attributes.getColor(0, 0);
        } finally {
            // In finally, so the array is recycled even when getColor throws.
            attributes.recycle();
        }
    }
}
