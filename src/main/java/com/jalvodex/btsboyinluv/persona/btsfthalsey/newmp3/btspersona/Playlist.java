/*
 * Keeps a screen's tracks in display order next to a separate play order made of positions into
 * them, and moves the current index through the tracks according to repeat mode and playback
 * order. The current index is always a display position; play order is consulted only when
 * shuffling. Builder fills a list straight from a screen's resource arrays, PlaylistExpander does
 * the same on a worker thread while replacing each M3U entry with the tracks it lists, and
 * PlaylistLoader saves a list as JSON and restores it with its play order and current index.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks. id names the owning screen and name its storage key; folder, the key's
 * first part, is the asset folder of its asset tracks. The current index is -1 while no track is
 * selected. Shuffling changes the order tracks are played in, not the order they are shown in.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created on first need by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept with the list but not among the fields PlaylistLoader saves.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
        // folder is the part of name before the first slash: "pop/favourites" gives "pop", while a
        // name with no slash or starting with one gives "".
        int slash = name == null ? -1 : name.indexOf('/');
        folder = slash > 0 ? name.substring(0, slash) : "";
    }

    private void add(AudioItem item)
    {
        // Appending the new position keeps order a permutation of 0 to size-1; in a shuffled list
        // the new track is played last.
        order.add(items.size());
        items.add(item);
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size()
    {
        return items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // The index is not checked; getCurrentItem returns null while it lies out of range.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // A -1 argument never matches, even with nothing selected.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first track with an equal uri wins when a uri appears twice.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist: the same owner and storage key, whichever instance holds it. */
    public boolean matches(Playlist other)
    {
        // String.valueOf keeps a null id or name on this side from throwing.
        return other != null && String.valueOf(id).equals(other.id) && String.valueOf(name).equals(other.name);
    }

    /**
     * True when the other list already plays in this list's order; a list with the same tracks
     * takes the other's shuffle order and counts as the same.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            // Tracks are compared pairwise in display order with isSameAs.
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        // On a match, this list's play order becomes a copy of the other's, so both then advance
        // the same way.
        order.clear();
        order.addAll(other.order);
        return true;
    }

    public static void ensureInitialized()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    public void shuffle()
    {
        ensureInitialized();
        // Only play order is shuffled; items and the current index stay, so the selected track
        // stays selected.
        Collections.shuffle(order, random);
    }

    /**
     * The track after the current one in play order, or -1 when none follows. Repeat one plays the
     * same track again unless the user skips; repeat all goes back to the first track.
     */
    int nextIndex(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return -1;
        }
        // Repeat one replays the track only on an automatic advance with a track selected; a
        // manual skip falls through to the next track.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
        {
            return currentIndex;
        }
        boolean shuffled = playbackOrder == PlaybackOrder.SHUFFLE;
        // Shuffled, the step is taken in play order: with order [2,0,1] and current 0, indexOf
        // gives 1, the position becomes 2 and the next track is 1. With nothing selected, -1 plus
        // one gives position 0, the first track in either order.
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + 1;
        // Past the last track, -1 ends playback unless repeat all wraps to the start of play
        // order.
        if (position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            position = 0;
        }
        return shuffled ? order.get(position) : position;
    }

    int previousIndex()
    {
        if (items.isEmpty())
        {
            return -1;
        }
        if (playbackOrder == PlaybackOrder.SEQUENTIAL)
        {
            // One back, staying on the first track; with nothing selected (-1) it also gives 0.
            return currentIndex > 0 ? currentIndex - 1 : 0;
        }
        int position = order.indexOf(currentIndex);
        // One back in play order, the first played track staying put; with nothing selected,
        // indexOf gives -1 and the first played track is chosen.
        return order.get(position > 0 ? position - 1 : 0);
    }

    public void previous()
    {
        currentIndex = previousIndex();
    }

    public void advance(AdvanceReason reason)
    {
        int next = nextIndex(reason);
        // At the end without repeat all, the current track is kept rather than cleared.
        if (next != -1)
        {
            currentIndex = next;
        }
    }

    /** A list is expanded by its manager when one of its entries is an M3U playlist at a URL. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only the types are tested, up to the shorter array; one entry whose type parses as
        // PLAYLIST is enough.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.of(types[i]) == AudioItem.Source.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    private static void addTracks(Playlist playlist, String[] files, String[] titles, String[] descriptions, String[] types)
    {
        for (int i = 0; i < files.length; i++)
        {
            // titles, descriptions and types are read at the same position, so each must be at
            // least as long as files.
            playlist.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i])));
        }
    }

    /** Builds a screen's playlist from its four track arrays at once. */
    public static class Builder
    {
        public String key;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * All four start as one shared empty array, so build() before addTracks gives an empty
         * playlist.
         */
        private String[] files = new String[0], titles = files, descriptions = files, types = files;

        public Builder(Context context)
        {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        public Playlist build()
        {
            // key becomes the playlist's name, so its part before the first slash becomes the
            // folder.
            Playlist playlist = new Playlist(id, key);
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            Playlist.addTracks(playlist, files, titles, descriptions, types);
            return playlist;
        }
    }

    /**
     * Builds a playlist on a manager's worker thread, fetching each M3U entry and putting its
     * tracks in its place. cancel() may come from the main thread while build() runs.
     */
    public static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        /**
         * volatile so a cancel() made on the main thread is seen by the loop on the worker thread.
         */
        private volatile State state = State.PENDING;
        private String[] files, titles, descriptions, types;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when an M3U list can't be read or the build was cancelled. */
        public Playlist build()
        {
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            try
            {
                // Cancellation is checked before each entry, not while an M3U list is being
                // fetched.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    if (AudioItem.Source.of(types[i]) == AudioItem.Source.PLAYLIST)
                    {
                        // The listed tracks take the entry's place, keeping the surrounding order,
                        // and all share the entry's description.
                        for (AudioItem item : readM3u(files[i], descriptions[i]))
                        {
                            playlist.add(item);
                        }
                    }
                    else
                    {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i])));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // One unreadable M3U list discards the whole playlist.
                playlist = null;
            }
            // Only a build that is still uncancelled is marked DONE; a cancel that lands after
            // this test still makes the return null.
            if (!isCancelled())
            {
                state = State.DONE;
            }
            return isCancelled() ? null : playlist;
        }

        /**
         * An M3U list: "#EXTINF:seconds,title" names the entry that follows; -1 seconds marks a
         * live stream. Relative entries are taken against the list's own URL.
         */
        private static List<AudioItem> readM3u(String location, String description) throws IOException
        {
            List<AudioItem> items = new ArrayList<>();
            URL base = new URL(location);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8")))
            {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // "#EXTINF:-1,Morning" gives a duration of "-1", marking a live stream,
                        // and the title "Morning"; with no comma there is no title.
                        int comma = line.indexOf(',');
                        // Index 8 is just past the "#EXTINF:" tag, so only the duration text is
                        // tested for a minus sign.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // A relative entry is resolved against the list's URL: "a.mp3" in a list
                        // at ".../dir/list.m3u" becomes ".../dir/a.mp3".
                        String uri = new URL(base, line).toString();
                        if (title == null)
                        {
                            // Without a title from an #EXTINF line, the uri's last path segment
                            // serves as the title.
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        // Both reset after each entry, so an #EXTINF line applies only to the uri
                        // that follows it.
                        title = null;
                        live = false;
                    }
                }
            }
            return items;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private storage, as JSON. lastModified is the
     * file's time, in milliseconds since the epoch.
     */
    public static class PlaylistLoader
    {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread can set CANCELLED and stop a load between reads.
         */
        public volatile FileState state = FileState.PENDING;
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (state == FileState.CANCELLED)
            {
                return;
            }
            state = FileState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = context.openFileInput(fileName))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops once state turns CANCELLED; the test after the loop then returns
                // without parsing.
                for (int n; (n = in.read(buffer)) != -1 && state != FileState.CANCELLED; )
                {
                    bytes.write(buffer, 0, n);
                }
                if (state == FileState.CANCELLED)
                {
                    return;
                }
                // Only the parsed JSON is kept; createPlaylist needs it, so it must come after a
                // load that reached DONE.
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = file.lastModified();
                state = FileState.DONE;
            }
            catch (JSONException e)
            {
                // A malformed file marks FAILED without throwing, whereas an I/O error propagates
                // to the caller.
                state = FileState.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException
        {
            try
            {
                // The null default keeps a missing id or name null rather than empty.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown source name throws IllegalArgumentException, which is caught
                    // below along with JSON errors.
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    result.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                // A saved play order is used only when its length matches the track count;
                // otherwise the sequential order built by add stays.
                if (order.length() == result.size())
                {
                    result.order.clear();
                    for (int i = 0; i < order.length(); i++)
                    {
                        result.order.add(order.getInt(i));
                    }
                }
                // The saved index is restored as is, without checking it against the track count.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("playbackOrder", playlist.playbackOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                // Play order is saved beside the tracks so a shuffle survives a reload.
                json.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("source", item.source.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("tracks", tracks);
                // Written as UTF-8, the encoding load decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            }
            catch (JSONException e)
            {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == FileState.FAILED;
        }

        public boolean isPending()
        {
            return state == FileState.PENDING;
        }

        public boolean isRunning()
        {
            return state == FileState.RUNNING;
        }
    }
}
