/*
 * Runs the shared player-screen checks against a concrete screen class named by a subclass, which
 * also passes in the row positions and titles of its shipped list. Each test opens the screen
 * through a Robolectric controller and waits on the Host until the list adapter holds rows. It
 * then drives the screen through its click, option, context-item and permission handlers. Results
 * are read from the bound AudioService and AudioCacheService, from toasts and dialogs, and from
 * started intents and services. Context items select the action by group id and the row by item
 * id, so item(screen, 12, remote) means "Download" on the remote row.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every player screen does, run on one screen through its own code: a subclass names the
 * screen, its title and the rows of its asset track, remote track and live stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<S extends Activity & PlaylistAdapter.ItemClickListener & PlaylistAdapter.ContextMenuListener>
{
    /**
     * Prefix for the preference file, broadcast and action names, which the tests build by adding
     * the screen's simple name and ".PlaylistManager".
     */
    private static final String PACKAGE = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";

    protected Host host;
    protected Application app;

    protected abstract Class<S> screenClass();

    /** The rows of the shipped list: an asset track, a remote file and a live stream, the last row. */
    protected final int asset, remote, live;
    /** The asset track's title, description and file, the title of the track after it, and of the first. */
    protected final String assetTitle, assetDescription, assetFile, nextTitle, firstTitle;

    /**
     * Row positions are indices into the adapter and are passed as item ids to the context
     * handlers. The titles are what the screen is expected to show for those rows.
     */
    protected ScreenTest(int asset, int remote, int live, String assetTitle, String assetDescription, String assetFile, String nextTitle, String firstTitle)
    {
        this.asset = asset;
        this.remote = remote;
        this.live = live;
        this.assetTitle = assetTitle;
        this.assetDescription = assetDescription;
        this.assetFile = assetFile;
        this.nextTitle = nextTitle;
        this.firstTitle = firstTitle;
    }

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

    /**
     * Kept across the test so that pause/stop/destroy and recreate act on the screen that open
     * last built.
     */
    protected ActivityController<S> controller;

    /**
     * setup runs the screen through create, start and resume. The wait then lasts until the
     * adapter exists and has rows, because every test addresses rows by position.
     */
    protected S open() throws Exception
    {
        controller = Robolectric.buildActivity(screenClass()).setup();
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

    /**
     * Taps the row through the screen's own click listener and returns only once the service
     * reports playing.
     */
    private void playing(S screen, int index) throws Exception
    {
        screen.onItemClick(index);
        host.await(() -> player().isPlaying());
    }

    /** Lets the player run for the given time. */
    private void run(long millis) throws Exception
    {
        // Advancing the main looper's clock lets progress updates and track ends that the player
        // scheduled fire. Then the host settles the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
    }

    /**
     * The item lives in a throwaway popup menu and carries only the group and id that the handlers
     * are called with. Its title is left empty.
     */
    private static MenuItem item(Activity screen, int group, int id)
    {
        return new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu().add(group, id, 0, "");
    }

    /** The titles of the long-press menu of a row. */
    private List<String> contextMenu(S screen, int position)
    {
        // Each entry is reported as "group title", for example "12 Download", so the tests can
        // check both the action and its label.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        List<String> titles = new ArrayList<>();
        screen.onCreateContextMenu(ContextMenuStub.of(menu), position);
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        }
        return titles;
    }

    /**
     * Reads back the title of each adapter row, in adapter order, by casting each item to
     * AudioItem.
     */
    protected static List<String> titles(Activity screen)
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
    public void tappingATrackPlaysItAndTheControlsActOnIt() throws Exception
    {
        S screen = open();
        playing(screen, asset);
        assertEquals(assetTitle, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 1100 ms of playback truncates to one second, so the label reads 0:01.
        run(1100);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        host.settle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        host.settle();
        assertTrue(player().isPlaying());
        // Play after pause resumes from the paused point instead of restarting.
        assertTrue(player().getCurrentPosition() >= 1000);

        click(screen, R.id.next);
        host.await(() -> player().isPlaying());
        assertEquals(nextTitle, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        host.await(() -> player().isPlaying());
        assertEquals(assetTitle, text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek goes through the bar's own listener with fromUser set, as a drag would. 1500 ms
        // still shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertTrue(player().getCurrentPosition() >= 1500);
        assertEquals("0:01", text(screen, R.id.time_current));

        // Left while paused: the time stops blinking with the screen.
        click(screen, R.id.pause);
        host.settle();
        TextView time = screen.findViewById(R.id.time_current);
        // Four 250 ms steps cover one second after the screen is gone. The label staying visible
        // shows that nothing still toggles it.
        controller.pause().stop().destroy();
        for (int i = 0; i < 4; i++)
        {
            run(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void repeatOffStopsAtTheEndOfTheListAndRepeatAllStartsItAgain() throws Exception
    {
        S screen = open();
        // Repeat-all is chosen from the options menu, and the menu item's group is 0.
        screen.onOptionsItemSelected(item(screen, 0, R.id.repeat_mode_all));
        playing(screen, live);
        // The live row is the last one, so after 2.1 s the player has moved past it and wrapped to
        // the first title.
        run(2100);
        host.await(() -> player().isPlaying());
        assertEquals(firstTitle, text(screen, R.id.track_title));

        // From repeat-all, one tap on the indicator turns repeat off. After that, the end of the
        // last track stops the player.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        playing(screen, live);
        run(2100);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAreKeptAfterARestart() throws Exception
    {
        S screen = open();
        // One tap turns shuffle on. The repeat indicator, starting from off, goes to repeating one
        // song.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and a new one is built, so the checked menu items below can only
        // come from saved settings.
        controller.pause().stop().destroy();

        S again = open();
        Menu menu = new PopupMenu(again, again.findViewById(R.id.recycler)).getMenu();
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Repeating one song plays it again when it ends.
        playing(again, asset);
        run(2100);
        host.await(() -> player().isPlaying());
        assertEquals(assetTitle, text(again, R.id.track_title));
    }

    @Test
    public void theMenuSharesWhatPlaysAndStopsIt() throws Exception
    {
        S screen = open();
        playing(screen, remote);
        screen.onOptionsItemSelected(item(screen, 0, R.id.share));
        // Share starts an ACTION_SEND whose text names the playing track and its URL.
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
        // The shadow player throws this IOException when given the remote URL, and its message
        // becomes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.BASE + "song.wav"), new IOException("Not found"));
        S screen = open();
        screen.onItemClick(remote);
        host.settle();
        assertEquals("Not found", text(screen, R.id.track_title));
        assertTrue(player().isStopped());
    }

    /**
     * Group 6 is track info for the given row. shownInfo waits past any progress dialog until an
     * AlertDialog is up.
     */
    private Dialog trackInfo(S screen, int index) throws Exception
    {
        screen.onContextItemSelected(item(screen, 6, index));
        return shownInfo();
    }

    private Dialog shownInfo() throws Exception
    {
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTagsAndDescription() throws Exception
    {
        // Any source opened through a file descriptor is keyed as "asset", so the tags registered
        // under that key are what the retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Persona Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog info = trackInfo(open(), asset);
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals("Persona Band", text(info, R.id.artist_text));
        assertEquals("First Light", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(assetDescription, text(info, R.id.description_text));
        // The status-figures line is hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The dialog comes back after a rotation: the platform shows it again on the new screen,
        // from what that screen restored.
        controller.recreate();
        info.dismiss();
        // Dialog id 2 is the track info dialog. Showing it on the recreated screen builds it from
        // the state that screen restored.
        controller.get().showDialog(2);
        host.settle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Persona Band", text(again, R.id.artist_text));

        // Rotated while the lookup runs and the manager is still building the list: the progress
        // dialog comes back before the list does, and the info dialog still opens.
        again.dismiss();
        // The expanding state is written to the screen's playlist-manager preferences before the
        // lookup and the recreate.
        app.getSharedPreferences(PACKAGE + screenClass().getSimpleName() + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.get().onContextItemSelected(item(controller.get(), 6, asset));
        controller.recreate();
        // Dialog id 3 is shown again as after the rotation. shownInfo then proves the info dialog
        // still follows it.
        controller.get().showDialog(3);
        Dialog restored = shownInfo();
        assertEquals(assetTitle, text(restored, R.id.title_text));
        assertEquals(assetDescription, text(restored, R.id.description_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsStatusPage() throws Exception
    {
        S screen = open();
        Dialog info = trackInfo(screen, live);
        String lineBreak = System.getProperty("line.separator");
        // For a stream, the title joins the station name, a blank line and the current song taken
        // from the status page.
        assertEquals("Persona Radio" + lineBreak + lineBreak + "Live Song, Part 2", text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        // These figures come from the page the host serves for the live row: 12 listeners, 9
        // unique, peak 40, max 100, 128 kbps.
        assertTrue(figures, figures.contains("Server: online") && figures.contains("Listeners: 12 (9 unique)")
                && figures.contains("Peak listeners: 40") && figures.contains("Max listeners: 100") && figures.contains("Bitrate: 128 kbps"));

        // A stream that answered is looked up again: the page has new figures now.
        info.dismiss();
        host.page("/7.html", "text/html", "<html><body>5,1,40,100,4,128,Next Song</body></html>".getBytes("UTF-8"));
        // Removing dialog 2 makes the next request create the dialog anew, so it is filled from
        // the new lookup.
        screen.removeDialog(2);
        Dialog again = trackInfo(screen, live);
        assertEquals("Persona Radio" + lineBreak + lineBreak + "Next Song", text(again, R.id.title_text));
        // The new figures, 5 listeners and 4 unique, show that a second lookup ran instead of a
        // reused result.
        assertTrue(text(again, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
    }

    @Test
    public void anUnreachableStreamShowsItsTitleAndDescriptionAndIsNotLookedUpAgain() throws Exception
    {
        // The page is taken away so the lookup fails, and it is kept so the test can serve it
        // again later.
        Object[] page = host.pages.remove("/7.html");
        S screen = open();
        Dialog info = trackInfo(screen, live);
        assertEquals("Persona Radio", text(info, R.id.title_text));
        assertEquals("The station, live.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        host.pages.put("/7.html", page);
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        Dialog repeated = trackInfo(screen, live);
        // Even with the page served again, the figures stay hidden, so the failed stream was not
        // looked up a second time.
        assertEquals(View.GONE, repeated.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        // A slow path delays the status page, so the progress dialog is still up when it is
        // cancelled.
        host.slow.add("/7.html");
        S screen = open();
        screen.onContextItemSelected(item(screen, 6, live));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        progress.cancel();
        // The server answers after a second of real time.
        Thread.sleep(1500);
        host.settle();
        // No info dialog appeared after the late answer, so the cancelled lookup delivered
        // nothing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void aRebuildCancelledBeforeItStartsIsReportedOnceAsCancelled() throws Exception
    {
        S screen = open();
        // Action and broadcast names carry the screen's own manager prefix, while the status extra
        // uses the shared PlaylistManager name.
        String prefix = PACKAGE + screenClass().getSimpleName() + ".PlaylistManager.";
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // Refresh may start more than one service, so the loop skips started services until it
        // reaches the EXPAND request.
        screen.onOptionsItemSelected(item(screen, 0, R.id.refresh));
        Intent expand;
        do
        {
            expand = shadowOf(app).getNextStartedService();
        }
        while (!(prefix + "action.EXPAND").equals(expand.getAction()));
        // Each screen has its own manager service class, named after the screen class with
        // "_PlaylistManager" added.
        Class<? extends Service> type = Class.forName(screenClass().getName() + "_PlaylistManager").asSubclass(Service.class);
        Service manager = Robolectric.buildService(type, expand).create().get();
        // The cancel reaches the manager through onStartCommand before the expand intent is
        // handled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
        Host.handle(manager, expand);
        host.settle();
        // Exactly one error broadcast arrives, with CANCELLED_EXPANDING, so the cancelled rebuild
        // is not reported twice or as another failure.
        assertEquals(Collections.singletonList("CANCELLED_EXPANDING"), errors);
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
            // Every insert answers with row 7 under the given URI, which is why the sound URIs
            // checked below end in "/audio/media/7".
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
        // Registered under the "media" authority, so the screen's media-store inserts reach this
        // stub.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @Test
    public void eachSoundItemMakesTheTrackTheDefaultOfItsKind() throws Exception
    {
        mediaStore();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        S screen = open();
        // Groups 1 to 3 set the ringtone, notification and alarm sound in that order, matched by
        // types[group - 1].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++)
        {
            screen.onContextItemSelected(item(screen, group, asset));
            host.settle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertTrue(String.valueOf(sound), String.valueOf(sound).endsWith("/audio/media/7"));
        }
        // The asset's file is copied into the public alarms directory under its own name.
        assertTrue(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_ALARMS), assetFile).exists());
    }

    @Test
    public void withoutStoragePermissionTheSoundIsSetOnlyAfterTheGrant() throws Exception
    {
        mediaStore();
        S screen = open();
        // Without the write-storage grant, choosing a notification sound only asks for the
        // permission and sets nothing.
        screen.onContextItemSelected(item(screen, 2, asset));
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // A denial leaves the notification sound unset.
        screen.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The system answers one request at a time: a new screen asks again, and is granted.
        screen = open();
        screen.onContextItemSelected(item(screen, 2, asset));
        // The grant on the new screen completes the pending request, and the notification sound is
        // set.
        screen.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)).endsWith("/audio/media/7"));
    }

    @Test
    public void aLiveStreamIsRefusedAsASoundAndSharingSendsTheTrack() throws Exception
    {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        S screen = open();
        // Group 3 on the live row shows a refusal toast and starts no service.
        screen.onContextItemSelected(item(screen, 3, live));
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        screen.onContextItemSelected(item(screen, 4, asset));
        // Group 4 shares an asset row by its title alone.
        assertEquals("Listening to " + assetTitle, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The remote row's URL, which is also the key the cache service uses for it.
     */
    private static final String REMOTE = Host.BASE + "song.wav";

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    /** On Wi-Fi, or with no network at all. */
    private void wifi(boolean on)
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, or none at all.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Opens the screen on Wi-Fi, with the cache service bound. */
    private S openOnWifi() throws Exception
    {
        wifi(true);
        return open();
    }

    private void downloaded(S screen) throws Exception
    {
        // Group 12 starts a download of the remote row, and the helper returns once the cache
        // holds it.
        screen.onContextItemSelected(item(screen, 12, remote));
        host.await(() -> cache().isInCache(REMOTE));
    }

    @Test
    public void downloadKeepsARemoteTrackThatThenPlaysFromTheCache() throws Exception
    {
        S screen = openOnWifi();
        // The download entries are offered for the remote row but not for the asset row.
        assertTrue(contextMenu(screen, remote).containsAll(java.util.Arrays.asList("11 Download and play", "12 Download")));
        assertFalse(contextMenu(screen, asset).contains("12 Download"));
        // Offline nothing is downloaded and no notice is raised.
        wifi(false);
        screen.onContextItemSelected(item(screen, 12, remote));
        host.settle();
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        wifi(true);
        downloaded(screen);
        File file = new File(cache().getPath(REMOTE));
        // The cached file holds exactly the bytes the host serves for the song.
        assertTrue(java.util.Arrays.equals(Host.asset("Audio472586/morning.wav"), java.nio.file.Files.readAllBytes(file.toPath())));
        // Once the track is cached, its row offers "Delete download" (group 19).
        assertTrue(contextMenu(screen, remote).contains("19 Delete download"));
        // At the end of the download its notice goes and the cache index is saved.
        host.await(() -> shadowOf(cache()).isForegroundStopped() && app.getFileStreamPath(screenClass().getSimpleName() + "_cache.dat").exists());

        playing(screen, remote);
        // The player reports no streaming, so the track played from the cached file.
        assertFalse(player().isStreaming());

        // A cached file removed while the screen was closed is missed when it opens again.
        controller.pause().stop().destroy();
        assertTrue(file.delete());
        S again = open();
        // The reopened screen notices that the file is gone and offers "Download" again instead of
        // "Delete download".
        host.await(() -> contextMenu(again, remote).contains("12 Download"));
        assertFalse(contextMenu(again, remote).contains("19 Delete download"));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds() throws Exception
    {
        S screen = openOnWifi();
        // Group 11 downloads the track and starts it once the download ends.
        screen.onContextItemSelected(item(screen, 11, remote));
        host.await(() -> player().isPlaying());
        assertEquals("Remote Song", text(screen, R.id.track_title));
        assertTrue(cache().isInCache(REMOTE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // A slow path keeps the download running long enough to be cancelled.
        host.slow.add("/song.wav");
        S screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 12, remote));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals("Downloading", shadowOf(shadowOf(cache()).getLastForegroundNotification()).getContentTitle());
        assertTrue(contextMenu(screen, remote).contains("13 Cancel download"));
        // Group 13 cancels the download. The item ends CANCELLED, with no cache entry and no file
        // left behind.
        screen.onContextItemSelected(item(screen, 13, remote));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isInCache(REMOTE));
        assertFalse(new File(cache().getPath(REMOTE)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        S screen = openOnWifi();
        downloaded(screen);
        File file = new File(cache().getPath(REMOTE));
        // Group 19 deletes the download, removing both the cache entry and the file.
        screen.onContextItemSelected(item(screen, 19, remote));
        host.await(() -> !cache().isInCache(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void theRowsPlayPauseStopAndRestartActOnTheCurrentTrack() throws Exception
    {
        S screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 14, asset));
        host.await(() -> player().isPlaying());
        // On the current track, the last three row entries are Pause, Stop and Restart, while
        // other rows offer Play.
        assertEquals(java.util.Arrays.asList("16 Pause", "17 Stop", "18 Restart"), contextMenu(screen, asset).subList(contextMenu(screen, asset).size() - 3, contextMenu(screen, asset).size()));
        assertTrue(contextMenu(screen, remote).contains("14 Play"));
        run(1100);
        // Restart after 1.1 s puts the position back under one second. The 600 ms run that follows
        // leaves it at about 0.6 s before the pause.
        screen.onContextItemSelected(item(screen, 18, asset));
        host.settle();
        assertTrue(player().getCurrentPosition() < 1000);
        run(600);
        screen.onContextItemSelected(item(screen, 16, asset));
        host.settle();
        assertTrue(player().isPaused());
        assertTrue(contextMenu(screen, asset).contains("15 Resume"));
        // Resume, and Play after a pause from the row, go on from where the track was paused.
        screen.onContextItemSelected(item(screen, 15, asset));
        host.settle();
        assertTrue(player().isPlaying() && player().getCurrentPosition() >= 500);
        screen.onContextItemSelected(item(screen, 16, asset));
        click(screen, R.id.play);
        host.settle();
        // The main play button after a pause from the row resumes at about 0.6 s instead of
        // restarting.
        assertTrue(player().isPlaying() && player().getCurrentPosition() >= 500);
        screen.onContextItemSelected(item(screen, 17, asset));
        host.settle();
        assertTrue(player().isStopped());
    }

    @Test
    public void theCacheIsKeptOverARestartOfTheApp() throws Exception
    {
        S screen = openOnWifi();
        downloaded(screen);
        host.settle();
        // A change made after a save has written the file, and before its answer comes, is saved
        // when the service ends.
        cache().onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Host.handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        Thread.sleep(5);
        // This status change lands after the saver wrote the file. The destroy below must save it
        // again for READY to survive.
        cache().setStatus(REMOTE, CacheItem.CacheState.READY);
        host.settle();
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.settle();
        assertTrue(app.getFileStreamPath(screenClass().getSimpleName() + "_cache.dat").exists());

        // A new process: no cache is registered yet.
        java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the screen's index file loads the saved entries, and the remote track comes
        // back as READY.
        restarted.selectFile(screenClass().getSimpleName() + "_cache.dat");
        host.await(() -> restarted.isInCache(REMOTE));
        assertEquals(CacheItem.CacheState.READY, restarted.getItem(REMOTE).state);
    }

    @Test
    public void aServerThatIsDownOrAnswersWithAPageReportsAnError() throws Exception
    {
        // The server answers the song's URL with an HTML page, which the cache marks as ERROR
        // instead of keeping it.
        host.page("/song.wav", "text/html; charset=utf-8", "<html>Sign in</html>".getBytes("UTF-8"));
        S screen = openOnWifi();
        screen.onContextItemSelected(item(screen, 12, remote));
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.ERROR);

        host.pages.remove("/song.wav");
        screen.onContextItemSelected(item(screen, 12, remote));
        // With the path gone, a new request is first QUEUED and then ends in ERROR, leaving
        // nothing cached.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(REMOTE).state);
        host.await(() -> cache().getItem(REMOTE).state == CacheItem.CacheState.ERROR);
        assertFalse(cache().isInCache(REMOTE));
    }
}
