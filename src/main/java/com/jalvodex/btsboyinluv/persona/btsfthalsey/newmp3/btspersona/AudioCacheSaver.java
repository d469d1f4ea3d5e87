package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map the cache service registered under a file name to that file, in the foreground
 * since it is started as a foreground service, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map != null)
        {
            try
            {
                map.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}
