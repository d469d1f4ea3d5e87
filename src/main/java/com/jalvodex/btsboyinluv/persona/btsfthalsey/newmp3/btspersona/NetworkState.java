package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, read without a Context of the caller's: the application Context is taken
 * when the cache service starts and hands one in through init().
 */
public class NetworkState
{
    private static Context context;

    static void init(Context anyContext)
    {
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        if (context == null)
        {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
