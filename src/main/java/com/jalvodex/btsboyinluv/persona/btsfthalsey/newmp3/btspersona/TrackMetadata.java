package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

/**
 * What a track-info lookup found: a file's tags, or a live stream's figures from its server's
 * status page, where description is the song on air. empty() is one shared instance that stands
 * for "nothing found" and is compared by identity.
 */
public final class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    public String getDescription()
    {
        return description;
    }
}
