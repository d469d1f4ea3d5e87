package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * What a playlist manager last did with its playlist file. Stored and broadcast by name().
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
