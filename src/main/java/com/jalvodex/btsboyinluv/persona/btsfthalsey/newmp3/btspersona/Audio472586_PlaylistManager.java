/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus through setStatus, which
 * writes it both to a volatile field and to SharedPreferences, so the static helpers such as
 * readStatus can check progress from other components without a service instance. A fresh load is
 * handed to AudioService and kept in the static currentPlaylist. An expand builds a new playlist
 * from that one plus string-array resources, and can be followed by a save. Cancel intents are
 * caught in onStartCommand, which runs on the main thread, so they can flag the loader or expander
 * while onHandleIntent is still busy.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio472586_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned by the expand path on the worker thread and cancelled from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent. From then on, every load handled by this instance
     * reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance. It is set only after a successful load or
     * expand, and it is the input that the expand and save actions work on.
     */
    private static Playlist currentPlaylist;

    private static final String PREFERENCES_NAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    public Audio472586_PlaylistManager() {
        super("Audio472586_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that the load branch of onHandleIntent
     * understands.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472586_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        //a maximum age of 0 means the loaded playlist never counts as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished, was not cancelled or failed, and is fresh
     * enough. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began. Example: maxAge 86,400,000 ms and a file last modified 2 hours earlier
                // gives an age of 7,200,000, which counts as fresh.
                long now = System.currentTimeMillis();
                loader.load(Audio472586_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    //loader was not cancelled!  had to have been completed!
                    long playlistAge = now - loader.lastModified;
                    // A negative age (lastModified later than now) counts as stale unless maxAge
                    // is 0 or less, which skips the age check entirely.
                    if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        playlist = loader.createPlaylist(Audio472586_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCES_STATUS_KEY)) {
                String statusName = settings.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * This helper and the two after it each read the persisted status once, so they reflect the
     * last setStatus commit made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static final String ACTION_PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions, without the Audio472586 segment, so senders
     * must use the EXTRA_ constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {
        if (playlist != null && destinationFilename != null && !"".equals(destinationFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader means that a later cancel intent marks this saver as CANCELLED.
            // onDestroy leaves it alone only while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            //non-cancelable
            try {
                loader.save(Audio472586_PlaylistManager.this, destinationFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, destinationFilename);
                //local broadcastIntent
                broadcaster.sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationFilename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in any component sees the new value once this
     * returns. The field copy serves broadcastError and onDestroy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = Audio472586_PlaylistManager.this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current field value, so callers set the failure status before
     * calling this. Null filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        //local broadcastIntent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so every send path can rely
        // on broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(Audio472586_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A running save is deliberately left alone. Only an unfinished load is marked cancelled,
        // by writing the state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            //to put in cancelled state
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // Stops an expansion still in progress when the service is torn down.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // The three actions are handled one at a time on the worker thread, in arrival order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                //get filename from Intent
                String filename = intent.getStringExtra(Audio472586_PlaylistManager.EXTRA_FILENAME);

                //maximum age of playlist in milliseconds
                long maxAgeMilliseconds = intent.getLongExtra(Audio472586_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                //load the playlist
                Playlist loadedPlaylist = null;

                //check extremely basic error conditions
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading. It also catches an expander cancelled
                // earlier in this instance, and it wins even when a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        //tell listeners via Intent that the playlist was loaded successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        //local broadcastIntent
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers stale, not found, IO errors and silent loader failure. EXTRA_STATUS
                    // tells which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The expand works on a snapshot of currentPlaylist, so a null here means no load
                // or expand has succeeded yet.
                Playlist loadedPlaylist = currentPlaylist;
                String playlistID = null;

                if (loadedPlaylist != null) {
                    playlistID = loadedPlaylist.id;

                    String[] fileNames, titles, descriptions, trackTypes;

                    //copy ids of arrays into prepared variables
                    int filesRes = intent.getIntExtra(Audio472586_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(Audio472586_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(Audio472586_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(Audio472586_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(Audio472586_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist later rejects it and reports ERROR_SAVING.
                    if (!"".equals(saveFilename))
                        saveAfterExpanding = intent.getBooleanExtra(Audio472586_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before the expander exists stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesRes);
                                titles = resources.getStringArray(titlesRes);
                                descriptions = resources.getStringArray(descriptionsRes);
                                trackTypes = resources.getStringArray(trackTypesRes);

                                // Playback settings carry over so the expanded playlist keeps its
                                // repeat and shuffle.
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.playbackOrder = loadedPlaylist.playbackOrder;

                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while the tracks are being added discards the built
                    // playlist instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        //notify AudioService that the playlist is changing
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand uses it.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            //local broadcastIntent
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving changes the status again, to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay persisted.
                        if (saveAfterExpanding) {
                            //save after expanding
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input. On invalid input the status goes
                // from here straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(Audio472586_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, before queuing, because the worker thread may still be
            // inside a long load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                //notify the registered expander or loader
                if (loader != null) {
                    // The loader's state is written directly, as in onDestroy, so the loader sees
                    // the cancellation.
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which sends onDestroy through its own
                // cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and the empty ACTION_CANCEL
        // branch in onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
