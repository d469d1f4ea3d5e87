/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through in-process broadcasts. Each step records a status both in memory
 * and in private shared preferences, so the static query methods can read it through any
 * ContextWrapper. Loading reads a file and may reject it as too old. Expanding builds a new
 * playlist from the current playlist plus string-array resources, and can save the result
 * afterwards. The static currentPlaylist is what these steps share: a successful load or expand
 * replaces it, and save and expand read it. A cancel request skips the queue and marks the running
 * loader or expander as cancelled.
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

/**
 * Requests arrive as intents; IntentService hands them to onHandleIntent one after another on a
 * single worker thread, while onStartCommand runs on the main thread.
 */
public class Audio472596_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds only the KEY_STATUS entry; getPrefix builds
     * on it.
     */
    private static final String PREFS_NAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager";
    /**
     * Request actions that onHandleIntent dispatches on; ACTION_CANCEL takes effect in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent with LocalBroadcastManager so only receivers in this process see them.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 turns the age check off, since loadPlaylist tests only when it is above 0; when
     * the extra is absent, onHandleIntent uses one day, 24*60*60*1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";
  
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors;
     * LOAD and EXPAND replace it on success, and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last status from setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand paths check it after or
     * before their long work.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcaster = null;

    public Audio472596_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio472596_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without a maximum age.
     * @see IntentService
     * @param filename Playlist file to load
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service class with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Explicit 0 disables the age check, instead of the one-day default used when the extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check; every other outcome
     * returns null and leaves the reason in status, except a cancel, which leaves status unchanged
     * for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // Kept in the field, not a local, so a cancel arriving during load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Time taken before loading, so the age is measured from when the request started,
                // not when reading finished.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                // No playlist is returned in these loader states
                if (loader.isCancelled() || loader.isFailed())
                {
                    // A cancelled loader leaves status as LOADING; onHandleIntent then sees the
                    // cancel and records CANCELLED_LOADING.
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: start 10,000,000 and lastModified 9,000,000 give an age of
                    // 1,000,000 ms, fresh under a one-day limit; a lastModified later than
                    // startTime gives a negative age, which also counts as stale whenever a limit
                    // is set.
                    final long playlistAgeMillis = startTime - loader.lastModified;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted value, so it works without this service running; it gives UNKNOWN when
     * no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns the prefix of this service's preference name.
     */
    public static String getPrefix()
    {
        // Preference name followed by a dot, for building keys under this service's name.
        return PREFS_NAME + ".";
    }

    /**
     * Used to set the current expanded playlist for default save and expand actions
     * @param playlist Playlist to be set as current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that a later SAVE writes and a later EXPAND starts from.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast; a null filename is simply left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field while saving; onDestroy skips cancelling the loader while status
            // is SAVING, so destroying the service does not cut a save short.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try
            {
                loader.save(this, filename);
                // Status is stored before the broadcast, so a receiver that calls getStatus
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously before returning, so a getStatus call made after any broadcast
     * below reads the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status name so receivers can tell which step failed; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent playlistError = new Intent();
        playlistError.setAction(ACTION_PLAYLIST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) playlistError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(playlistError);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
       final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here and not in the constructor, because the service's context is ready only
        // once onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save is left to finish; a pending or running load is marked cancelled and an expander
        // is cancelled, so work does not continue after the service ends.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @param intent action:
     *   <LI> ACTION_LOAD </LI>
     *   <LI> ACTION_EXPAND </LI>
     *   <LI> ACTION_SAVE </LI>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; status is set before any work so the static checks reflect
        // progress.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always sends 0, which
                // means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

                // An empty or missing filename stops here with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after loadPlaylist returns; a cancel flag, a
                // cancelled loader or a cancelled expander all turn the result into
                // CANCELLED_LOADING and discard any loaded playlist.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    // No playlist id here, because none was created.
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                // Persisted before reading any input, so isExpanding is true even when expansion
                // fails right away.
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy of the static, so a setCurrentPlaylist call from another thread
                // during expansion does not change the source midway.
                Playlist currentPlaylist = Audio472596_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // Kept for error broadcasts, because the static playlist may be replaced later.
                String originatingPlaylistId = currentPlaylist.id;
                expandedPlaylist = null;
                // Missing extras become resource id 0, which is not a valid resource, so callers
                // must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean bSaveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived while this intent waited in the queue stops expansion
                // before any resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field, so a cancel arriving during addTracks or build can
                        // reach it.
                        expander =
                                new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.name);

                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only the tracks come from resources. Repeat and shuffle are carried
                            // over so the expanded playlist keeps the original's settings, while
                            // id and name go through the expander.
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.playbackOrder = currentPlaylist.playbackOrder;

                            // The four arrays go to the expander as read from resources; their
                            // lengths are not compared here.
                            expandedPlaylist =
                                expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during building shows up only after build returns; any playlist it
                // produced is dropped.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originatingPlaylistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // Order matters: status first, then AudioService, then the static playlist
                    // replacement and broadcast, then the optional save, so receivers see a
                    // settled state.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472596_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // The save runs in the same worker call, so status goes from EXPANDED to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (bSaveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when resources or the expander gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originatingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // ACTION_CANCEL handled in onStartCommand
                // to set the cancelled flag in case the
                // intent is waiting in the queue behind
                // other intents and we won't get here
                // until after the long running process
                // being cancelled has already finished
            }
        }
    }

    /**
     * Called whenever this service is posted intent, currently only used to cancel a load, expand, or save action
     * @param intent Intents with ACTION_CANCEL
     * @param flags   Additional data about this start request. Currently either
     * 0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to start.
     * @return Returns one of {@link #START_STICKY}, {@link #START_NOT_STICKY}, {@link #START_REDELIVER_INTENT}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on the main thread for every start request before IntentService queues it, so a
        // cancel acts right away instead of waiting behind running work.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the rest of this service instance and is also seen by
                // intents still queued.
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop; onDestroy then repeats the cancel on any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
