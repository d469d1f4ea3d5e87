/*
 * Checks the playlist rules on small lists built by the list helper, which turns URIs into remote
 * tracks owned by "Screen" and puts the cursor on the first track. The tests then drive nextIndex,
 * advance, previous, shuffle, hasSameOrder, matches and the M3U expansion. A Host is made before
 * each test and stopped after it, and it serves the pages that the M3U and status-page tests
 * fetch. lookUp serves or withdraws the status page, runs the stream task, and hands back what its
 * listener received, with any error code returned through a one-element array.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: play order, repeat and shuffle, playlist identity, expanding an M3U
 * list, the stream status page and the time labels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    /**
     * Each URI is both the track's URI and its title, with an empty description and type "remote",
     * under owner "Screen" and key "Screen/list". The cursor starts at 0 so that each test begins
     * from the first track.
     */
    private static Playlist list(String... uris)
    {
        String[] none = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(none, "");
        java.util.Arrays.fill(types, "remote");
        Playlist playlist = new Playlist.PlaylistExpander("Screen", "Screen/list").addTracks(uris, uris, none, types).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void repeatDecidesWhatFollowsTheLastTrackAndRepeatOneOnlyHoldsWhenATrackEnds()
    {
        Playlist playlist = list("a", "b", "c");
        // With repeat off, index 0 leads to 1, and the last index leads to -1, meaning nothing
        // follows.
        assertEquals(1, playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC));
        // A manual advance from the last track, with repeat off, leaves the cursor where it was.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds the index only for AUTOMATIC advances, so the MANUAL advance below still
        // moves the cursor from 0 to 1.
        assertEquals(2, playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC));
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // Two steps back from index 1 stop at 0, so previous does not wrap past the first track.
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOrderAndAListWithTheSameTracksTakesThatOrder()
    {
        Playlist playlist = list("a", "b", "c", "d", "e", "f");
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        // Index -1 puts the cursor before the start, so the first nextIndex gives the first track
        // of the shuffled order. The loop stops when -1 comes back.
        playlist.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        for (int next; (next = playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC)) != -1; )
        {
            played.add(next);
            playlist.setCurrentIndex(next);
        }
        // Six distinct indices in six plays means each track came exactly once.
        assertEquals(6, new HashSet<>(played).size());
        assertEquals(6, played.size());

        Playlist copy = list("a", "b", "c", "d", "e", "f");
        copy.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // copy was never shuffled itself. Because it then follows played[0] with played[1], it
        // must have taken the other list's shuffled order through hasSameOrder.
        assertTrue(copy.hasSameOrder(playlist));
        copy.setCurrentIndex(played.get(0));
        assertEquals((int) played.get(1), copy.nextIndex(Playlist.AdvanceReason.AUTOMATIC));
        assertFalse(copy.hasSameOrder(list("a", "b")));
    }

    @Test
    public void aPlaylistMatchesTheSameOwnerAndKeyOnly()
    {
        // Matching compares owner and key and ignores the tracks. Lists with different tracks
        // match, null does not, and owner "Other" with the same key does not.
        assertTrue(list("a").matches(list("b", "c")));
        assertFalse(list("a").matches(null));
        assertFalse(list("a").matches(new Playlist.PlaylistExpander("Other", "Screen/list").addTracks(new String[0], null, null, null).build()));
        assertEquals("Screen", list("a").folder);
    }

    @Test
    public void anM3uListBecomesItsTracksAndAnUnreadableOneFailsTheExpansion()
    {
        // #EXTINF:-1 marks a live entry, and a relative line is resolved against the list's URL.
        // An absolute line with no #EXTINF takes its file name as its title. The blank line adds
        // no track.
        host.page("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nlive\n\n#EXTINF:3,Song\nsub/song.wav\nhttp://127.0.0.1:8765/plain.wav\n".getBytes());
        Playlist playlist = new Playlist.PlaylistExpander("S", "S/l").addTracks(new String[]{"a.wav", Host.BASE + "list.m3u"},
                new String[]{"A", "More"}, new String[]{"", "d"}, new String[]{"asset", "playlist"}).build();
        // The asset plus the list's three entries gives 4 tracks, and the playlist row itself is
        // replaced by its entries.
        assertEquals(4, playlist.size());
        assertEquals("Radio", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).source.isLive());
        assertEquals(Host.BASE + "sub/song.wav", playlist.getUri(2));
        assertEquals("plain.wav", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).isCacheable());

        // If the host does not serve the list, build returns null instead of a partial playlist.
        assertNull(new Playlist.PlaylistExpander("S", "S/l").addTracks(new String[]{Host.BASE + "missing.m3u"},
                new String[]{"x"}, new String[]{""}, new String[]{"playlist"}).build());
    }

    private TrackMetadata lookUp(String page, int[] error) throws Exception
    {
        if (page != null)
        {
            host.page("/7.html", "text/html", page.getBytes());
        }
        else
        {
            // With the page withdrawn, the request fails, and this is the case reported as
            // ERROR_IO.
            host.pages.remove("/7.html");
        }
        final AtomicReference<TrackMetadata> result = new AtomicReference<>();
        final boolean[] done = {false};
        new StreamMetadataTask(new MetadataTask.Listener()
        {
            @Override
            public void onLoaded(TrackMetadata loaded)
            {
                result.set(loaded);
                done[0] = true;
            }

            @Override
            public void onError(String source, int errorCode)
            {
                assertEquals(Host.BASE + "live", source);
                error[0] = errorCode;
            }
        }).execute(Host.BASE + "live");
        host.await(() -> done[0]);
        return result.get();
    }

    @Test
    public void theStatusPageIsReadOrItsFailureReported() throws Exception
    {
        int[] error = {0};
        // The fields are listeners, online, peak, max, unique listeners and bitrate. Everything
        // from the seventh field on, commas included, is the description, so "A, B" stays whole.
        TrackMetadata figures = lookUp("<html><body>3,0,7,50,2,64,A, B</body></html>", error);
        assertEquals(0, error[0]);
        assertEquals(0, figures.online);
        assertEquals(2, figures.uniqueListeners);
        assertEquals("A, B", figures.getDescription());
        // A page without the comma figures yields null and ERROR_PARSE, while a missing page
        // yields ERROR_IO.
        assertNull(lookUp("<html>down for maintenance</html>", error));
        assertEquals(MetadataTask.ERROR_PARSE, error[0]);
        assertNull(lookUp(null, error));
        assertEquals(MetadataTask.ERROR_IO, error[0]);
    }

    @Test
    public void timesShowAsMinutesAndSecondsAndHoursWhenLong()
    {
        // Negative times show as 0:00. 65999 ms truncates to 65 s, shown as 1:05. 3605000 ms is 1
        // h 0 min 5 s, so an hours field is added.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
