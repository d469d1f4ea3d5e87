package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, read from the toolbar theme the activity theme names.
 */
public class ThemeAttrs
{
    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    public static Context themedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context: the colour of icons and text on the toolbar. */
    public static int getForegroundColor(Context themed)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The given colour with its alpha scaled by the theme's disabled alpha. */
    public static int dimColor(Context themed, int color)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.data;
        }
        return 0;
    }
}
