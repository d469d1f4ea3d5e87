package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Told of every status change of a cache entry, by its key (the track's uri).
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
