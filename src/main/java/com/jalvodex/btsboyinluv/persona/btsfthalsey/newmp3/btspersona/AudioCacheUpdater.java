/*
 * Runs each request on the worker thread as a foreground service. It takes the cache file name,
 * the track uri and the downloaded file's path from the extras. The map held by AudioCacheService
 * under that name is used if there is one; otherwise the map is read from storage, or started
 * empty if the file doesn't exist. The entry is marked DOWNLOADED at that file and the whole map
 * written back. A local broadcast ending in SAVED or ERROR echoes the request's extras.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the selected one: marks the
 * track downloaded at its path there and saves the file. Answers SAVED or ERROR with the
 * download's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The notification is posted before any work and removed at the end whatever the result.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try
        {
            // Updating a map already held in memory keeps its entries and the written file the
            // same.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // Only a missing file starts an empty map. Other read failures go to the catch
                    // below and answer ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored; getPath later rebuilds the path by joining it
            // with the shared cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}
