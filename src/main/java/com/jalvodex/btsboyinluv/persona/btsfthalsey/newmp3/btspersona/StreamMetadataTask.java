package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's host:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title" inside the page's HTML.
 * A page that can't be fetched is error -1, one that can't be read is error -3; either way the
 * source reported is the stream's own uri.
 */
public class StreamMetadataTask extends MetadataTask<String>
{
    public StreamMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris)
    {
        String page;
        try
        {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            setError(uris[0], ERROR_IO);
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try
        {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.description = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            setError(uris[0], ERROR_PARSE);
            return null;
        }
    }
}
