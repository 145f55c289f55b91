/*
 * Static theme helpers; obtainAttributes and getPrimaryColor are meant to be called as a pair, in
 * that order.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours out of theme attributes, such as the toolbar theme's text colour.
 */
public final class ThemeAttrs
{
    private ThemeAttrs()
    {
    }

    /**
     * The resource that the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, attribute references are followed through to their final
        // value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // resourceId is 0 when the attribute resolves to a literal value instead of a resource.
        return value.resourceId;
    }

    /**
     * The primary text colour of a style, for getPrimaryColor.
     */
    public static TypedArray obtainAttributes(Context context, int styleRes)
    {
        // Only one attribute is requested, so its value sits at index 0.
        return context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
    }

    /**
     * The colour read by obtainAttributes, or -1 when the style has none; the array is recycled.
     */
    public static int getPrimaryColor(TypedArray attributes)
    {
        // A style whose colour is opaque white (-1) can't be told apart from one that has no
        // colour.
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }
}
