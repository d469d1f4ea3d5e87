package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;

/**
 * The user's player settings. There is one player type, so it is always STREAM.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
