/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the named cache
 * file into a map with AudioCacheMap.read and registers the map with AudioCacheService. It then
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and carries all of
 * the request's extras, so a receiver can match the answer to its request.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with the cache service under the file's name, then
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        }
        catch (FileNotFoundException e)
        {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass, so a missing file gets its own answer. A file that fails to parse arrives
            // below as an IOException.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
