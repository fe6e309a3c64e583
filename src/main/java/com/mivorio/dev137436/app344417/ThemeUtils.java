/*
 * Builds a separate theme from a style that a theme attribute names, and reads colours from it.
 * resolveThemeRes gives the style id, getThemeSet makes a fresh theme with that style applied, and
 * getPrimaryColor and getSecondaryColor read colours from it with fallbacks.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours from a theme that a theme attribute (such as toolbar_theme) names. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource that attr points at in the context's theme, or 0 if none. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a plain value rather than a reference.
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme getThemeSet(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force set to true lets the style's values replace any already present in the new theme.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's colorPrimary, or -1 if it has none. */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    /** The theme's colorAccent, or primaryColor if it has none. */
    static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, R.attr.colorAccent, primaryColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Only literal colour values count. A colour given as a state-list resource resolves to a
        // non-colour type and yields the fallback.
        if (theme.resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
