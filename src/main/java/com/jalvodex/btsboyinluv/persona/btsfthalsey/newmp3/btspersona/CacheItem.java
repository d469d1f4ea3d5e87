package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * One track's entry in the cache: whether its file is downloaded, the file's name in the cache
 * folder, what is happening to it, and where its playback was left, in milliseconds.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
