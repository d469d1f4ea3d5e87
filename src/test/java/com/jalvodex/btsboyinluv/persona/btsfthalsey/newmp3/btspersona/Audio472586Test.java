package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio472586Test
{
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private Audio472586 open() throws Exception
    {
        ActivityController<Audio472586> controller = Robolectric.buildActivity(Audio472586.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller.get();
    }

    private static List<String> titles(Audio472586 screen)
    {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndALaterStartLoadsIt() throws Exception
    {
        Audio472586 first = open();
        assertEquals("Persona Songs", first.getTitle().toString());
        assertEquals("No track selected", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
        List<String> expanded = titles(first);
        assertEquals(java.util.Arrays.asList("Morning", "Evening", "Remote Song", "Persona Radio"), expanded);
        assertTrue(app.getFileStreamPath("Audio472586_playlist.json").exists());

        // A later start loads the saved file: a changed remote list is not read again.
        host.page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTINF:1,Other Song\nsong.wav\n".getBytes("UTF-8"));
        assertEquals(expanded, titles(open()));
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception
    {
        open();
        File saved = app.getFileStreamPath("Audio472586_playlist.json");
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        host.page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTINF:1,Other Song\nsong.wav\n".getBytes("UTF-8"));
        assertEquals("Other Song", titles(open()).get(2));
    }
}
