/*
 * Keeps one cache file's entries in a ConcurrentHashMap keyed by track uri. Setters create an
 * entry on first write. Getters return CacheItem.empty() for an unknown or null uri and add
 * nothing. Status changes also go to the optional status listener. read and write turn the whole
 * map into one JSON object in the app's private files and back, one object per uri with
 * downloaded, fileName, state and progress fields. The static directory, shared by all maps, is
 * joined with an entry's file name to give its path.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track uri. The files themselves live in one folder,
 * set when the cache service starts. Entries are saved to and read from the app's private
 * storage as JSON.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A single instance is shared by every caller that uses EMPTY, so entries set on it are seen
     * by all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    static String directory = "";

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so writing any field for an unknown uri adds a fresh
     * CacheItem, while the getters never add entries.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key)
    {
        // The null check is needed because ConcurrentHashMap throws on a null key; a null uri gets
        // the empty item instead.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public void setProgress(String key, int position)
    {
        entry(key).progress = position;
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        entry(key).state = status;
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        entry(key).downloaded = downloaded;
    }

    public boolean isDownloaded(String key)
    {
        return getItem(key).downloaded;
    }

    public void setFileName(String key, String fileName)
    {
        entry(key).fileName = fileName;
    }

    public String getDirectory()
    {
        return directory;
    }

    /** The cached file's path, or "" for a track with no file name. */
    public String getPath(String key)
    {
        String fileName = getItem(key).fileName;
        // For example, with directory "music" and a stored file name of "1a2b.mp3", the result is
        // "music/1a2b.mp3".
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    /** A name unique to the uri, keeping its extension. */
    public String generateFileName(String uri)
    {
        // Takes the text after the last '/', or the whole uri when it has none, since lastIndexOf
        // then gives -1 and the substring starts at 0.
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // Keeps everything from the last dot on, with characters other than letters, digits and
        // dots removed. For example, "x/y/song.mp3" gives ".mp3" and then the uri's hash in hex
        // plus ".mp3"; a last segment with no dot gives no extension.
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return Integer.toHexString(uri.hashCode()) + extension;
    }

    /** Takes in the other map's entries for tracks this one does not know. */
    public void merge(AudioCacheMap other)
    {
        // Entries this map already has win. The CacheItem objects taken over are the same objects,
        // not copies, so later writes through either map change both.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            if (!items.containsKey(entry.getKey()))
            {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        try (InputStream in = context.openFileInput(fileName))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is gathered in memory first, because JSONObject parses only complete
            // text.
            for (int n; (n = in.read(buffer)) != -1; )
            {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                item.fileName = entry.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown state name, and a missing
                // field throws JSONException. That is why both are caught below, and one bad entry
                // makes the whole file fail.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A FileNotFoundException from openFileInput is not caught here and reaches the caller
            // as it is, which is how the loader and updater tell a missing file from a damaged
            // one.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    void write(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces the file's earlier content instead of appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // The field names and the state's enum name match what read expects, so a written
                // file reads back into the same entries.
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
