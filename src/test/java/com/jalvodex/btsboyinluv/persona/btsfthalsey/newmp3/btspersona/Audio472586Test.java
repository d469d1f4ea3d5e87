/*
 * Checks that the Audio472586 screen builds its list from local tracks plus the remote m3u list
 * served by the test host. The result is saved to Audio472586_playlist.json in the app's files.
 * Later starts reuse that file unless it is older than a day or cannot be parsed.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Audio472586Test extends ScreenTest<Audio472586>
{
    public Audio472586Test()
    {
        super(0, 2, 3, "Morning", "A short morning tune.", "morning.wav", "Evening", "Morning");
    }

    @Override
    protected Class<Audio472586> screenClass()
    {
        return Audio472586.class;
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndALaterStartLoadsIt() throws Exception
    {
        Audio472586 first = open();
        assertEquals("Persona Songs", first.getTitle().toString());
        assertEquals("No track selected", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
        List<String> expanded = titles(first);
        assertEquals(java.util.Arrays.asList("Morning", "Evening", "Remote Song", "Persona Radio"), expanded);
        // The saved list exists after the first open.
        assertTrue(app.getFileStreamPath("Audio472586_playlist.json").exists());

        // A later start loads the saved file: a changed remote list is not read again.
        host.page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTINF:1,Other Song\nsong.wav\n".getBytes("UTF-8"));
        // Served anew, the list would put "Other Song" third; equal titles show the saved file was
        // used.
        assertEquals(expanded, titles(open()));
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception
    {
        open();
        File saved = app.getFileStreamPath("Audio472586_playlist.json");
        // 2 × 86400000 ms puts the file 48 hours in the past, past the one-day limit.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        host.page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTINF:1,Other Song\nsong.wav\n".getBytes("UTF-8"));
        // Index 2 is the first remote entry, after the two local titles Morning and Evening.
        assertEquals("Other Song", titles(open()).get(2));
    }

    @Test
    public void anUnreadableSavedListIsExpandedAgain() throws Exception
    {
        open();
        // Cut-off JSON that cannot be parsed.
        java.nio.file.Files.write(app.getFileStreamPath("Audio472586_playlist.json").toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        host.page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTINF:1,Other Song\nsong.wav\n".getBytes("UTF-8"));
        assertEquals("Other Song", titles(open()).get(2));
    }
}
