package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * Marks the cache service as what a screen's cache connection reaches.
 */
public interface CacheConnectionState
{
}
