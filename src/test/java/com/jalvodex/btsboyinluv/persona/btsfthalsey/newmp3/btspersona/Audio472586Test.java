package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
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

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private ActivityController<Audio472586> controller;

    private Audio472586 open() throws Exception
    {
        controller = Robolectric.buildActivity(Audio472586.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller.get();
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void playing(Audio472586 screen, int index) throws Exception
    {
        screen.onItemClick(index);
        host.await(() -> player().isPlaying());
    }

    /** Lets the player run for the given time. */
    private void run(long millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
    }

    private static MenuItem item(Activity screen, int group, int id)
    {
        return new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu().add(group, id, 0, "");
    }

    /** The titles of the long-press menu of a row. */
    private static List<String> contextMenu(Audio472586 screen, int position)
    {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        List<String> titles = new ArrayList<>();
        screen.onCreateContextMenu(ContextMenuStub.of(menu), position);
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        }
        return titles;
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

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnIt() throws Exception
    {
        Audio472586 screen = open();
        playing(screen, 0);
        assertEquals("Morning", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        run(1100);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        host.settle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        host.settle();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 1000);

        click(screen, R.id.next);
        host.await(() -> player().isPlaying());
        assertEquals("Evening", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.await(() -> player().isPlaying());
        assertEquals("Morning", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertTrue(player().getCurrentPosition() >= 1500);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void repeatOffStopsAtTheEndOfTheListAndRepeatAllStartsItAgain() throws Exception
    {
        Audio472586 screen = open();
        screen.onOptionsItemSelected(item(screen, 0, R.id.repeat_mode_all));
        playing(screen, 3);
        run(2100);
        host.await(() -> player().isPlaying());
        assertEquals("Morning", text(screen, R.id.track_title));

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        playing(screen, 3);
        run(2100);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAreKeptAfterARestart() throws Exception
    {
        Audio472586 screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        Audio472586 again = open();
        Menu menu = new PopupMenu(again, again.findViewById(R.id.recycler)).getMenu();
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Repeating one song plays it again when it ends.
        playing(again, 1);
        run(2100);
        host.await(() -> player().isPlaying());
        assertEquals("Evening", text(again, R.id.track_title));
    }

    @Test
    public void theMenuSharesWhatPlaysAndStopsIt() throws Exception
    {
        Audio472586 screen = open();
        playing(screen, 2);
        screen.onOptionsItemSelected(item(screen, 0, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song " + Host.BASE + "song.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(item(screen, 0, R.id.stop));
        host.settle();
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsErrorAsTheTitle() throws Exception
    {
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.BASE + "song.wav"), new IOException("Not found"));
        Audio472586 screen = open();
        screen.onItemClick(2);
        host.settle();
        assertEquals("Not found", text(screen, R.id.track_title));
        assertTrue(player().isStopped());
    }

    private Dialog trackInfo(Audio472586 screen, int index) throws Exception
    {
        screen.onContextItemSelected(item(screen, 6, index));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndDescription() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Persona Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog info = trackInfo(open(), 0);
        assertEquals("Morning", text(info, R.id.title_text));
        assertEquals("Persona Band", text(info, R.id.artist_text));
        assertEquals("First Light", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short morning tune.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The dialog comes back after a rotation.
        controller.recreate();
        host.settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Persona Band", text(again, R.id.artist_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsStatusPageAndIsNotFetchedTwice() throws Exception
    {
        Audio472586 screen = open();
        Dialog info = trackInfo(screen, 3);
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Persona Radio" + lineBreak + lineBreak + "Live Song, Part 2", text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Server: online") && figures.contains("Listeners: 12 (9 unique)")
                && figures.contains("Peak listeners: 40") && figures.contains("Max listeners: 100") && figures.contains("Bitrate: 128 kbps"));

        info.dismiss();
        host.pages.remove("/7.html");
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        Dialog repeated = trackInfo(screen, 3);
        assertEquals("Persona Radio", text(repeated, R.id.title_text));
        assertEquals(View.GONE, repeated.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anUnreachableStreamShowsItsTitleAndDescription() throws Exception
    {
        host.pages.remove("/7.html");
        Dialog info = trackInfo(open(), 3);
        assertEquals("Persona Radio", text(info, R.id.title_text));
        assertEquals("The station, live.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        host.slow.add("/7.html");
        Audio472586 screen = open();
        screen.onContextItemSelected(item(screen, 6, 3));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        progress.cancel();
        run(1500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(screen.trackInfoTask);
    }

    /** The media store, as far as setting a sound needs it: it keeps what is added and knows its type. */
    public static class MediaStoreStub extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return Uri.withAppendedPath(uri, "7");
        }

        @Override
        public String getType(Uri uri)
        {
            return "audio/wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    private void mediaStore()
    {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @Test
    public void eachSoundItemMakesTheTrackTheDefaultOfItsKind() throws Exception
    {
        mediaStore();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio472586 screen = open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++)
        {
            screen.onContextItemSelected(item(screen, group, 1));
            host.settle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertTrue(String.valueOf(sound), String.valueOf(sound).endsWith("/audio/media/7"));
        }
        assertTrue(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_ALARMS), "evening.wav").exists());
    }

    @Test
    public void withoutStoragePermissionTheSoundIsSetOnlyAfterTheGrant() throws Exception
    {
        mediaStore();
        Audio472586 screen = open();
        screen.onContextItemSelected(item(screen, 2, 0));
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        screen.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The system answers one request at a time: a new screen asks again, and is granted.
        screen = open();
        screen.onContextItemSelected(item(screen, 2, 0));
        screen.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)).endsWith("/audio/media/7"));
    }

    @Test
    public void aLiveStreamIsRefusedAsASoundAndSharingSendsTheTrack() throws Exception
    {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio472586 screen = open();
        screen.onContextItemSelected(item(screen, 3, 3));
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        screen.onContextItemSelected(item(screen, 4, 0));
        assertEquals("Listening to Morning", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private static final String REMOTE = Host.BASE + "song.wav";

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    /** Opens the screen on Wi-Fi, with the cache service bound. */
    private Audio472586 openOnWifi() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return open();
    }

    private void downloaded(Audio472586 screen) throws Exception
    {
        screen.onContextItemSelected(item(screen, 12, 2));
        host.await(() -> cache().isInCache(REMOTE));
    }

    @Test
    public void downloadKeepsARemoteTrackThatThenPlaysFromTheCache() throws Exception
    {
        Audio472586 screen = openOnWifi();
        assertTrue(contextMenu(screen, 2).containsAll(java.util.Arrays.asList("11 Download and play", "12 Download")));
        assertFalse(contextMenu(screen, 0).contains("12 Download"));
        downloaded(screen);
        File file = new File(cache().getPath(REMOTE));
        assertTrue(java.util.Arrays.equals(Host.asset("Audio472586/morning.wav"), java.nio.file.Files.readAllBytes(file.toPath())));
        assertTrue(contextMenu(screen, 2).contains("19 Delete download"));

        playing(screen, 2);
        assertFalse(player().isStreaming());
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() throws Exception
    {
        Audio472586 screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 11, 2));
        host.await(() -> player().isPlaying());
        assertEquals("Remote Song", text(screen, R.id.track_title));
        assertTrue(cache().isInCache(REMOTE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        host.slow.add("/song.wav");
        Audio472586 screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 12, 2));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals("Downloading", shadowOf(shadowOf(cache()).getLastForegroundNotification()).getContentTitle());
        assertTrue(contextMenu(screen, 2).contains("13 Cancel download"));
        screen.onContextItemSelected(item(screen, 13, 2));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isInCache(REMOTE));
        assertFalse(new File(cache().getPath(REMOTE)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        Audio472586 screen = openOnWifi();
        downloaded(screen);
        File file = new File(cache().getPath(REMOTE));
        screen.onContextItemSelected(item(screen, 19, 2));
        host.await(() -> !cache().isInCache(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void theRowsPlayPauseStopAndRestartActOnTheCurrentTrack() throws Exception
    {
        Audio472586 screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 14, 1));
        host.await(() -> player().isPlaying());
        assertEquals(java.util.Arrays.asList("16 Pause", "17 Stop", "18 Restart"), contextMenu(screen, 1).subList(contextMenu(screen, 1).size() - 3, contextMenu(screen, 1).size()));
        assertTrue(contextMenu(screen, 0).contains("14 Play"));
        run(1100);
        screen.onContextItemSelected(item(screen, 18, 1));
        host.settle();
        assertTrue(player().getCurrentPosition() < 1000);
        screen.onContextItemSelected(item(screen, 16, 1));
        host.settle();
        assertTrue(player().isPaused());
        assertTrue(contextMenu(screen, 1).contains("15 Resume"));
        screen.onContextItemSelected(item(screen, 17, 1));
        host.settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void theCacheIsKeptOverARestartOfTheApp() throws Exception
    {
        Audio472586 screen = openOnWifi();
        downloaded(screen);
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.settle();
        assertTrue(app.getFileStreamPath("Audio472586_cache.dat").exists());

        // A new process: no cache is registered yet.
        java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectFile("Audio472586_cache.dat");
        host.await(() -> restarted.isInCache(REMOTE));
    }

    @Test
    public void aServerThatIsDownOrAnswersWithAPageReportsAnError() throws Exception
    {
        host.page("/song.wav", "text/html; charset=utf-8", "<html>Sign in</html>".getBytes("UTF-8"));
        Audio472586 screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 12, 2));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.ERROR);

        host.pages.remove("/song.wav");
        screen.onContextItemSelected(item(screen, 12, 2));
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(REMOTE).state);
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.ERROR);
        assertFalse(cache().isInCache(REMOTE));
    }
}
