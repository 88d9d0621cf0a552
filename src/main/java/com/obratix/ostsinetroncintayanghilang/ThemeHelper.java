/*
 * Static lookups on a context's theme. Attributes are resolved to resource ids, colours are read
 * through a one-entry TypedArray, and a colour can be dimmed by the theme's disabledAlpha.
 * getThemedContext wraps a context in another theme, so that these lookups read that theme
 * instead.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from themes, such as the toolbar_theme of the app's theme.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The resource id that the theme attribute points to, such as a style, or 0 when it is not set.
     */
    static int resolveThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the end and resourceId is the
        // resource the chain ends in.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour of a theme attribute; a colour list gives its default colour, and a missing one 0.
     */
    static int resolveColor(final Context context, final int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        final int color = array.getColor(0, 0);
        // The array is recycled once read and must not be used after this.
        array.recycle();
        return color;
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour made as transparent as the theme draws disabled things (its disabledAlpha).
     */
    static int getInactiveColor(final Context context, final int color) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // A theme without disabledAlpha gives 1, which leaves the colour unchanged.
        final float alpha = array.getFloat(0, 1f);
        array.recycle();
        // Only alpha is scaled and rounded, so alpha 255 with disabledAlpha 0.5 gives 128 (127.5
        // rounded).
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
