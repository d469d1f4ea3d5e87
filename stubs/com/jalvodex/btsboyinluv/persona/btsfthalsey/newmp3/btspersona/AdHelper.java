package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: it shows no ad and sends nothing. The ad container is kept
 * hidden so the screen's own content fills it.
 */
public class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }
}
