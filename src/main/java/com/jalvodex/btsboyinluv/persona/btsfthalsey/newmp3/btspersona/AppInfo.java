package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;

/**
 * The app's title, which the share text falls back to: its string resource id, and the text it
 * names.
 */
public class AppInfo
{
    public static int getDefaultTitleRes(Context context)
    {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int titleRes)
    {
        return context.getString(titleRes);
    }
}
