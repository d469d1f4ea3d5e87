package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import java.util.Locale;

/**
 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. Negative times show as "0:00".
 */
public class TimeFormat
{
    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
