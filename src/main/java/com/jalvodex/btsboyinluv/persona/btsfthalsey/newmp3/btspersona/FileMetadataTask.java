/*
 * Reads a track's title, artist, album and year on a background thread with
 * MediaMetadataRetriever, turning each missing tag into an empty string. readTags and release are
 * static and package-visible, so they can be used apart from this task.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: a file on the device or a file at a URL.
 */
public class FileMetadataTask extends MetadataTask<String>
{
    public FileMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A URL source goes through the overload that takes a header map; the empty map adds
            // no headers.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:"))
            {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source the retriever rejects leads to an ERROR_IO report, then onLoaded(null).
            setError(uris[0], ERROR_IO);
            return null;
        }
        finally
        {
            // Runs on success and failure alike, so the retriever is freed on every path.
            release(retriever);
        }
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            // A failure while releasing is only logged, so it never replaces the lookup's result.
            e.printStackTrace();
        }
    }
}
