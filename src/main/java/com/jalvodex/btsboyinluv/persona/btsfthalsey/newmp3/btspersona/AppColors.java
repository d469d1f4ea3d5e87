package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;

/**
 * The app's default share subject: a string resource id, and the text it names.
 */
public class AppColors
{
    public static int getDefault(Context context)
    {
        return R.string.app_name;
    }

    public static String describe(Context context, int titleRes)
    {
        return context.getString(titleRes);
    }
}
