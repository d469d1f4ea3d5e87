/*
 * Reads the tags of one asset in the background. MediaMetadataRetriever is pointed at the asset's
 * slice of its file and handed to FileMetadataTask.readTags for the result. A RuntimeException is
 * reported as ERROR_PARSE and gives null. On every path the retriever is released and the
 * descriptor closed, so the caller gives up the descriptor when it starts the task.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset the screen has opened, and closes it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is read; any others passed in are left alone and stay open.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are needed because an asset's descriptor points into the app
            // package it shares with other assets.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadataTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            setError(String.valueOf(descriptor), ERROR_PARSE);
            return null;
        }
        finally
        {
            FileMetadataTask.release(retriever);
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
