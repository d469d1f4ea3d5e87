/*
 * Loads, expands and saves playlists one request at a time on the worker thread of an
 * IntentService, driven by intents whose actions are built from ACTION_PREFIX. Each step writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so other components
 * can poll it through readStatus and the is… helpers. Outcomes are announced through
 * LocalBroadcastManager, with the filename, playlist id or status as extras. The active playlist
 * lives in a static field that is set on a load or an expansion and read by the expand and save
 * actions, so one of the first must run before those. Cancel requests skip the queue in
 * onStartCommand and flag the loader and expander that the worker is using.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472589_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; it is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request, then checked between steps of the load and expand actions.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status persisted by saveStatus; the not-loaded and error broadcasts copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Receivers can build filters for the broadcast actions below from this prefix, which
     * getActionPrefix also exposes.
     */
    static final String ACTION_PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME
        = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID
        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS
        = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Shared by every component in the process and not persisted, so it is null until a load
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is young enough; otherwise it returns null
     * and leaves the reason in the saved status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that a cancel or onDestroy can mark this loader as cancelled while
        // load runs.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus stat;
            try {
                // Taken before loading, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Content is read only when the loader reports neither cancelled nor failed.
                // Otherwise null is returned, with ERROR_LOADING saved for a failure.
                if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                } else if (! loader.isCancelled()) {
                    long ageMillis = 0;
                    long lastModified = loader.lastModified;
                    ageMillis = now - lastModified;
                    // With maxAgeMillis one day (86,400,000) and a file modified two hours ago,
                    // ageMillis is 7,200,000 and the playlist is FRESH. A lastModified in the
                    // future gives a negative age and STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = loader.createPlaylist(this);

                        saveStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the loaded broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                stat = PlaylistStatus.NOT_FOUND;
                saveStatus(stat);
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
                saveStatus(stat);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from status.name() in
     * saveStatus, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value once
     * this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    public Audio472589_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio472589_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; every broadcast here stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a save in progress is not marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole request.
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, a file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
                // then carries no filename extra.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request, or a loader that reports cancelled, is reported as
                    // CANCELLED_LOADING through the error broadcast, even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // EXTRA_STATUS here carries the status that loadPlaylist saved, such as
                        // NOT_FOUND or STALE.
                        broadcastPlaylistNotLoaded(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // Expansion adds tracks to the playlist set by an earlier load or expansion; with
                // none, the request ends in ERROR_EXPANDING with no ids in the broadcast.
                Playlist originPlaylist = Audio472589_PlaylistManager.getCurrentPlaylist();

                Playlist playlist = null;
                if (originPlaylist != null) {
                    String playlistId = originPlaylist.id;

                    // A default of 0 is not a valid resource id, so getStringArray would throw for
                    // a missing extra; all four must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originPlaylist.id);
                        return;
                    } else if (originPlaylist != null) {

                        Resources resources = this.getResources();
                        if (resources != null) {

                            // The expander takes the original id and name and is kept in the field
                            // so a cancel can reach it.
                            expander = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The original playlist's repeat and shuffle carry over.
                                expander.repeatMode = originPlaylist.repeatMode;
                                expander.playbackOrder = originPlaylist.playbackOrder;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here, after the
                    // work, and the result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and the current playlist all get the built one.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio472589_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // get the loaded one.
            Audio472589_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The playlist argument is unused; only the status and filename go out.
     */
    private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Audio472589_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // True for SAVING and also for EXPANDING.
        result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Every path that does not reach a successful save falls through to ERROR_SAVING: a null
     * playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && ! "".equals(filename)) {
                saveStatus(PlaylistStatus.SAVING);

                // This replaces the field's loader with one that wraps the playlist, so a later
                // cancel or onDestroy sees this one.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) return;

                try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlist, filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Extras for a null filename or id are left out, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Only the filename is sent; the playlist argument is not used.
     */
    private void broadcastPlaylistSaved(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
