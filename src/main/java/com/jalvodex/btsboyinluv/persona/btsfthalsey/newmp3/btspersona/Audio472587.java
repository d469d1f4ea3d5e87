/*
 * Screen for one audio playlist: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive an AudioService, with an AudioCacheService tracking
 * downloads. Both services are bound in onStart and released in onStop, and their connection
 * callbacks reconcile the activity's playlist with the one the player holds. The playlist is
 * either built straight from resource arrays or supplied by the playlist manager service, whose
 * LOADED, NOT_LOADED and EXPANDED broadcasts reach PlaylistManagerReceiver, which installs it and
 * hands it to the player. Player state comes back through AudioServiceReceiver broadcasts and a
 * self-rescheduling progress runnable, while CacheSyncTask reconciles cache entries in the
 * background. Shuffle and repeat modes live in shared preferences, and the context menu chains
 * permission steps, sharing, downloads and a track info dialog fed by metadata tasks.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and the adapter's row-click
 * and context-menu listener. Row clicks go to playTrack, and context menus are built in
 * onCreateContextMenu and dispatched in onContextItemSelected.
 */
public class Audio472587 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy managed dialogs. They pass through showDialog, onCreateDialog and
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts
     * the metadata lookup, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys written by savePlaybackState into this activity's own preferences file. Only the list
     * index is read back, in refreshList, to restore the scroll position.
     */
    private static final String ATTR_LIST_INDEX = "listIndex";
    private static final String ATTR_PLAYER_STATE = "playerState";
    private static final String ATTR_TRACK = "currentTrack";
    /**
     * Keys for the repeat and shuffle modes in the named file from getAppPreferences. The stored
     * values are enum constant names, parsed back with valueOf.
     */
    private static final String ATTR_REPEAT_MODE = "REPEAT_MODE";
    private static final String ATTR_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it. Storage
     * permission requests use codes 1 to 3 instead, and those go through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;
    /**
     * Instance-state key for the pending metadata item, so a lookup interrupted by recreation
     * restarts when the progress dialog is prepared again.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Intent extra holding the playlist index to start playing once both the list and the service
     * are ready. It is read into autoPlayIndex in onCreate.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static boolean defaultEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity. It is consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Null until serviceConn connects. It is also nulled in onDestroy, and nearly every player
     * action checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService return value in onStart and again on connection. onStop uses it to
     * decide whether an unbind is owed.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time. runCacheTask cancels any earlier task before starting a
     * fresh one, and onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it from the trackInfo fields below,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the file metadata
     * listener, saved in onSaveInstanceState and restored in onCreate, so an open dialog survives
     * recreation with the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a lookup is in flight. It is parcelled
     * into the saved state so onCreate can treat a lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * Metadata task in flight. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once results are shown.
     */
    InfoLoadTask currentTask;
    /**
     * Last stream source whose lookup failed with a parse or I/O error. isNewUrl compares against
     * it so the same stream is not fetched again. Being volatile, a write made on any thread is
     * seen by the next read.
     */
    volatile String lastUrl;
    /**
     * True when the resource track list needs expanding by the playlist manager. It selects the
     * manager path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears it.
     */
    private boolean resumeRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null when the menu has not been built or the entry
     * was removed. The refresh animation methods swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it. It is also saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu entry. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel actions.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app's default title resource, which
     * the share fallback text uses.
     */
    int appTitleRes = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
     * permission dialogs and their result callbacks. -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the shown text instead
     * of queueing toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, as ARGB ints. applyThemeColors replaces them from the toolbar theme
     * or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding marks that a bind was requested, and serviceBound that the connection
     * arrived. onStop unbinds based on serviceBinding because a requested bind must be released
     * even if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blinkTimer tick to alternate the current-time label's visibility.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The metadata
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the AUTOPLAY_TRACK extra, or -1. Whichever of onServiceConnected or refreshList
     * first has both the playlist and the service consumes it, and it is then reset so it plays
     * only once.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs when the audio service binds. It reads the service, redraws the controls and resumes
     * the pause blink. Then it reconciles playlists: a non-empty service playlist with matching
     * tracks replaces the activity's own, so both share one object with its current index, and an
     * empty or missing one is given the activity's playlist. A non-matching service playlist is
     * left alone.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlayerState();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the row highlight and current index in
                    // step with what the player actually holds.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same startIndex reset and cleared play-when-ready follow every
                        // playlist handover in this class, so playback starts only through an
                        // explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                // The autoplay index from the launching intent takes priority over resumeRefresh.
                // Both flags are cleared so a later connection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumeRefresh = false;
                } else if (resumeRefresh) {
                    playTrack(0);
                    resumeRefresh = false;
                }
            }
            // The icons reflect the stored preferences, which the playlist may have overridden
            // before the service connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, the activity first calls mergeAndDelete, then selectFile for
     * its own cache file, and only then starts a sync. The sync reads the cache service's entries
     * and does nothing while audioCacheService is null.
     */
    private ServiceConnection cacheServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio472587_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Started when playback pauses and stopped by stopBlinking, which leaves the label visible.
     * The tick interval belongs to BlinkTimer. The null check covers ticks that arrive before the
     * label was looked up.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Polls the service once per second to move the seek bar and current time. It reschedules
     * itself only while the service reports playing, so the loop ends on pause or stop, and
     * refreshPlayerState starts it again. A position of -1 resets the time text to 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormat.format(position);
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * "Audio".toLowerCase() yields "audio", so this always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the player's
     * state, one playlist item at a time. runCacheTask must set the activity field before execute.
     * doInBackground returns whether any entry changed, and onPostExecute then redraws the list on
     * the main thread. Each loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472587 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per pass, so a change during the pass takes effect
                // on the next run.
                boolean wifi = NetworkState.isWifi();
                boolean networkConnected = NetworkState.isConnected();

                // With the service connected, the pass also tracks which entry is playing. Without
                // it, only the download reconciliation in the else branch runs.
                if (activity.audioService != null) {
                    // playing is true only when the service holds this activity's playlist.
                    // Otherwise an empty placeholder item stands in for the current one in the
                    // comparisons below.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameAsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A completed download is kept only on wifi and only while its file
                            // exists. For example, with wifi off keepIt is false, so the entry is
                            // marked uncached even though the file is still there.
                            if (cacheItem.downloaded) {
                                boolean keepIt = wifi && activity.isCachedFileOnDisk(cacheItem.fileName);
                                if (!keepIt) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else {
                                // The entry says DOWNLOADED but lacks the downloaded flag. It is
                                // repaired to cached when its file is present on wifi, and
                                // otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepIt = wifi && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (keepIt) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Entries still QUEUED from earlier are handed to the download queue
                            // again, but only with a network connection and only for cacheable,
                            // non-live items.
                            if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing becomes STOPPED, so at most the current track shows as
                                // active.
                                if (!playing || !sameAsCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's row state is rewritten on every pass: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Because modified is set each
                        // time, the adapter is redrawn after every pass during playback.
                        if (playing && sameAsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean keepIt = wifi && activity.isCachedFileOnDisk(cacheItem.fileName);
                                if (!keepIt) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepIt = wifi && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (keepIt) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes an Object. onPostExecute casts it back to
            // Boolean.
            return (new Boolean(modified));
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled pass or a pass that changed nothing leaves the list alone. The
            // recyclerView check guards the list view being absent.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False for a null or empty name or when the cache service is not bound. Otherwise the cache
     * service maps the name to a path and the file's existence decides. The check does disk I/O
     * and is called from the sync task's background thread.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only if it is no
     * older than playlistMaxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long playlistMaxAge) {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.action.LOAD",
                null, this, Audio472587_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                "Audio472587_playlist.json");
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistMaxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the key, the current modes and this class name as id is staged in the
     * manager's static slot, then EXPAND is sent with the four array ids and a save-after flag.
     * The spinner started at the end stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472587_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio472587/playlist_902497_702461_472587";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the class name. The download-and-play action later sends it as PLAYLIST_ID so
        // the service can tell which playlist a request belongs to.
        builder.id = getClass().getName();
        Audio472587_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472587_track_files);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472587_track_titles);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472587_track_descriptions);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472587_track_types);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                "Audio472587_playlist.json");
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one, with no index carried
            // over.
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's current one, only the player
                // state is copied. Otherwise the current track is carried over to the new list.
                if (!currentPlaylist.equals(playlist)) {
                    // A service playing a different track set keeps its own playlist untouched.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. For example, index 3 holding a
                    // different track than the one playing leads to the search, and a failed
                    // search gives -1.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows draw the right playing or paused
                // indicator.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts, registered in onStart and removed in
     * onStop. LOADED and EXPANDED install the manager's playlist, NOT_LOADED falls back to
     * expanding from resources, and ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the old one, and then the service is given the new playlist
                // below. It can only be true when audioService was non-null.
                boolean playlistUpdated = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playlistUpdated = audioPlaylist == null || audioPlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio472587_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the shuffle and repeat modes from preferences,
                    // overriding whatever was stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved right back through the manager, which also
                    // resets the manager's staged playlist.
                    savePlaylist();
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays and
                // the spinner starts. The result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as the loaded case, without the extra save, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when the manager had no playlist to give.
                boolean playlistUpdated = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playlistUpdated = audioPlaylist == null || audioPlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio472587_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other non-null name.
                String statusName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion failure stops the spinner, because only expansion
                        // starts it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * statusText is updated even when the view is missing, because other code compares it with the
     * no_track text and it is saved in the instance state. The view is found once and cached until
     * onStop or playTrack clears it.
     */
    private void setTrackTitle(String info) {
        statusText = info;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(info);
        }
    }

    private void setTotalTime(String info) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(info);
        }
    }

    private void setCurrentTime(String info) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(info);
        }
    }

    /**
     * True for a non-null url other than the last failed stream source. For example, after an I/O
     * error on a stream, asking again for that stream returns false, and the dialog opens without
     * fetching.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Clears the lookup state at once, then builds the dialog text on the main thread. With real
     * metadata, the title gets the metadata description appended after a blank line, and the
     * listener block lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line. With none, only the item title shows and the empty listener text hides that
     * section. For example, title Song with description Live becomes Song, a blank line, then
     * Live.
     */
    private void showTrackInfo(AudioItem selectedItem, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = selectedItem;
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // TrackMetadata.empty() is compared by reference, so only that exact
                            // placeholder counts as no metadata.
                            if (metadata != null && metadata != TrackMetadata.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                trackInfoTitle = metadata.getDescription().length() > 0 ?
                                        item.title + lineSeparator + lineSeparator
                                                + metadata.getDescription() : item.title;

                                String shoutcastString = (metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + lineSeparator;
                                shoutcastString += getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + lineSeparator;
                                shoutcastString += getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + lineSeparator;
                                shoutcastString += getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + lineSeparator;
                                shoutcastString += getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                                trackInfoShoutcast = shoutcastString;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream metadata has no artist, album or year, so these are blanked
                            // rather than left over from an earlier track.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);
                            isNewUrl(item.uri);
                        }
                    });
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another playlist's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
                intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant. valueOf throws for
                // a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // While preparing, the pause button shows and progress restarts from zero
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerState sets the seek range and duration and restarts the
                        // once-per-second progress loop.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing indicator moves with
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTime(timeText);
                }

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. A stopped player with a real title
                // showing blanks it instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds a track's context menu. Each menu item's group id names the action and its item id
     * carries the playlist index, which onContextItemSelected decodes. Group 6 is track info, 1 to
     * 3 the sound types and 4 share. addCacheAndPlayerItems adds the cache and player actions
     * handled as groups 11 to 19. A null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            int audioContextMenuTitleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(audioContextMenuTitleId);
        }

        // The ringtone entry appears only on devices that report a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The last argument is true only when this row is the track the service currently holds
        // for this playlist, which lets the pause and stop actions be offered for it.
        addCacheAndPlayerItems(menu, index, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472587_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport button clicks. Play hands the playlist to the service and sends the play action
     * with the current index. Previous and next go through the service when it plays this
     * playlist, and otherwise only move the local selection. Shuffle and repeat cycle their modes
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index =
                            playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
                    intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is not playing this list, only the highlighted row moves, and
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                final Playlist.RepeatMode menuRepeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                switch (menuRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The gate used throughout this class: true only when the service is bound and holds a
     * playlist matching this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Selects a row and asks the service to play it. The item comes from the adapter, so with no
     * adapter or no item at that index nothing is sent. The service is bound with the same intent
     * if no bind was requested. Otherwise the controls are refreshed at once. recyclerView must
     * already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConn, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index put there by onCreateContextMenu. -1 marks an item that
        // is not from the track menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int actionId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog for the progress dialog, which reads
        // pendingItem.
        if (actionId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (actionId) {
            // Each sound type first needs write-settings access, through the system settings
            // screen, and then storage permission. The type and index wait in pendingType and
            // pendingItemIndex across those steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            // Shares a text line built by describeTrack through the system chooser. With no
            // playlist or no item, a toast explains and nothing is sent.
            case 4:
                if (shareEnabled) {
                    AudioItem sharedItem = null;
                    if (playlist != null) {
                        sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String message = describeTrack(sharedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getTitle(this, appTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int errorId =
                                    R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorId =
                                R.string.error_no_playlist;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Cache and player actions added by addCacheAndPlayerItems: 11 download then play, 12
            // queue a download, 13 cancel it, 14 and 15 play, 16 pause, 17 stop, 18 restart from
            // the start, 19 delete the download.
            default:
            switch (actionId) {
                // Download and then play. A PendingIntent that plays this index in AudioService is
                // built, carrying the playlist id, the manager prefix, the title and a nested
                // PendingIntent that reloads the saved playlist. It is then given to the cache
                // service, or sent with a DOWNLOAD intent when the service is not bound. Only
                // cacheable, non-live items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from PendingIntentIds.
                            int requestId = PendingIntentIds.next();
                            Playlist playlist = this.playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio472587_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE",
                                        audioTitle);
                            }
                            Intent loadIntent = Audio472587_PlaylistManager.createLoadIntent(this, "Audio472587_playlist.json");
                            int loadPlaylistRequestId = PendingIntentIds.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadPlaylistRequestId, loadIntent, 0);
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // If no PendingIntent can be built, a toast reports that the audio
                            // service could not be started and the download is not requested.
                            if (pendingIntent == null) {
                                int errorId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Queues the download without autoplay, directly when the cache service is
                        // bound and through a DOWNLOAD intent otherwise.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                case 14:

                // Both play entries start the selected track from this screen.
                case 15:
                    playTrack(index);
                    break;

                case 16:
                    // Pause and stop apply only when the row is the track the service currently
                    // plays from this playlist. Otherwise the selection is consumed without
                    // effect.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                // Restart. On the current track the player seeks to 0 and the cached progress
                // resets. On any other track only the stored progress resets, which needs the
                // cache service. The rows are redrawn afterwards.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean streaming = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            streaming = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            streaming = true;
                        }
                        if (streaming) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                case 19:
                    // Deletes the downloaded copy through the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                                return true;
                            } else {
                                intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only through the break of actions 11, 14 and 15.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;

    }

    /**
     * False only when the device reports PHONE_TYPE_NONE. A missing telephony service counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Hands the track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
     * run in order: external storage mounted, playlist present, valid item, not a live stream, and
     * a phone radio for ringtones. Each failure shows its own toast. The service reports back
     * through SetRingtoneReceiver broadcasts.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int errorId =
                                R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    int errorId =
                            R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorId =
                        R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label used in the sound-setting error toasts. Any type other than the three RingtoneManager
     * types throws, and this class passes only those three.
     */
    private String getTypeName(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings grant. Earlier
     * versions grant it with the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app's package.
     * onActivityResult continues with the pending type and index when the user returns. Declining
     * or dismissing the dialog clears them.
     */
    private void requestSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingItemIndex = index;
        String permissionStatement = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionStatement,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
                                startActivityForResult(intent,
                                        REQUEST_ENABLE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: runtime storage permission. The request code is the sound
     * type (1 to 3), so onRequestPermissionsResult knows which sound to set. When a rationale is
     * due, the explanation dialog comes first. With permission already held, the sound is set at
     * once and the pending values are cleared.
     */
    private void requestSoundPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionStatement = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionStatement,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio472587.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds.
            switch (type) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Builds the share text. A titled item gives the title plus any of album, artist and year in
     * parentheses, with the URI appended for remote items. An untitled item uses only its URI.
     * Everything is wrapped in the listening_to string. For example, title A, artist B and no
     * album or year give A (B).
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";

                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";

                    title = details;
                }
                description = title;
                if (item.isRemote()) {
                    description += description.length() > 0 ? " " : "";
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * After the settings screen, the grant is checked again. Granted access continues to the
     * storage-permission step only when both pending values are set. Otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type from requestSoundPermission. An empty result array, as
     * for an interrupted request, is treated as a denial. The pending values are cleared on every
     * path, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String permissionStatement,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionStatement)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A named preferences file, unlike the activity's private file used by savePlaybackState, so
     * the shuffle and repeat modes are shared with any screen that opens the same file name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stages the current playlist in the manager's static slot before sending SAVE, since the
     * intent carries only the file name. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.action.SAVE",
                null, this, Audio472587_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                "Audio472587_playlist.json");
        Audio472587_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the cache entries against the files and the player. It runs for each new list, and
     * again once the cache service connects, since the task does nothing without it.
     */
    private void runCacheTask() {
        // An AsyncTask runs only once, so each sync uses a new instance after cancelling, and
        // possibly interrupting, the previous one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and starts a cache sync. With
     * the service bound, it then consumes a pending autoplay index, or plays track 0 when
     * resumeRefresh is set. Playback starts only if the service is stopped, or paused on another
     * playlist, so a track already playing or paused here is not restarted. Without the service,
     * onServiceConnected handles autoplay later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio472587));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(ATTR_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        runCacheTask();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!resumeRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            resumeRefresh = false;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws for a stored name that is
     * not a RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString(ATTR_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the primary tint,
     * and ALL_TRACKS the plain icon in the primary tint, which is applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this,
                        R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores the name
     * synchronously with commit, and shows the message unless it is null or empty. The options
     * menu passes a null message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(ATTR_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the primary tint. SEQUENTIAL
     * restores the shuffle icon in the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads the stored order, defaulting to SEQUENTIAL. valueOf throws for a stored name that is
     * not a PlaybackOrder constant. The playlist and service fallbacks apply only when no
     * preferences object is available.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.PlaybackOrder order = null;
        if (preferences != null) {
            String orderName =
                    preferences.getString(ATTR_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(orderName);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist. The service's playlist is
     * reshuffled only when hasSameOrder reports it differs from the activity's, or when the activity
     * has none. SEQUENTIAL only changes the order field.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        Playlist audioPlaylist = null;

        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's playlist always takes the new order. The hasSameOrder check runs after the
        // activity's list has been reshuffled above.
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean shuffle = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(ATTR_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created empty on first use and then
     * only has its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reacts only to user drags. The player seeks only when it holds this playlist, but the time
     * label follows the thumb in either case.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = TimeFormat.format(progress);
                    setCurrentTime(timeText);
                }
            }

        };
    }

    /**
     * A color of -1 means no swatch color, so the toolbar theme's foreground is used, and
     * primaryColor stays as it was if the theme is missing. The secondary tint is the primary
     * dimmed by the toolbar theme, or equal to it without one. Shuffle and repeat get the
     * secondary tint, and every other control the primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.dimColor(ThemeAttrs.themedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up on every call because
     * onStop drops it. If the service plays this playlist and is prepared, the range, position,
     * duration and title are filled in and, while playing, the progress loop is scheduled.
     * Otherwise everything resets to 0:00 and the no-track title. A position or duration of -1
     * shows as 0:00.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A title already set by a broadcast is kept. Only a missing view, no text, or the
                // no-track text is replaced.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);

                position = audioService.getDuration();
                timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormat.format(position);
                }
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on every refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(seekBarListener());
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) with the playlist's player state and
     * current index, committed synchronously because this runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(ATTR_LIST_INDEX, index);

                if (playlist != null) {
                    editor.putString(ATTR_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(ATTR_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Does nothing before the time label has been looked up. Otherwise it stops the timer and
     * makes sure the label is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires up the screen, restores the track info dialog and status from the saved state, and
     * reads the autoplay index from the launch intent. It then either asks the manager for the
     * playlist or builds it directly from resources. When the manager is already loading, as after
     * recreation mid-load, no new request is made and the pending broadcast installs the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        int customViewId = R.string.Audio472587_activity_title;
        setToolbarTitle(customViewId);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler. Later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getDefaultTitleRes(this);
        }

        // gettingInfo becomes true when the info dialog was showing or a metadata lookup was
        // pending. It decides the playlist's max age below.
        boolean gettingInfo;
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;

            lastUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem)
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        resumeRefresh = false;
        if (!Audio472587_PlaylistManager.isLoading(this)) {
            // An expandable list goes through the manager, with refresh enabled. A plain list is
            // built from the four resource arrays and shown at once.
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio472587_track_types,
                            R.array.Audio472587_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day. It drops to 0 when a track-info dialog was open or
                // pending.
                long playlistMaxAge = !showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(playlistMaxAge);

            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio472587/playlist_902497_702461_472587";

                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Audio472587_track_files, R.array.Audio472587_track_titles,
                        R.array.Audio472587_track_descriptions,
                        R.array.Audio472587_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // These flags are recomputed only on a fresh start. After recreation they come from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio472587_track_types,
                                R.array.Audio472587_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio472587_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * With the menu built, the spinner replaces the refresh item now. Otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean gettingPlaylist = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            gettingPlaylist = false;
        }
        progressWhenReady = gettingPlaylist;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog runs
     * before every show. Cancelling the progress dialog during a lookup cancels the task and
     * removes the dialog, so the next request builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, the share item always shows in the action bar with its icon. The refresh item
     * is kept only when needRefresh is set, and it starts a spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata lookup and drops the service reference. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Options menu: repeat modes (applied only when a playlist exists), shuffle modes, a
     * go-to-current entry that always shows the no-current-track toast, refresh, share and stop.
     * Entries that are not handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder menuShuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(menuShuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                menuShuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(menuShuffleMode, null);
                break;

            case R.id.goto_current_track:
                final int errorId = R.string.no_current_track;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String statusText = "";
                // Share text prefers the player's now-playing title when prepared, with the item's
                // URI appended for remote items. It then falls back to the playlist's current
                // item, and finally to the app title.
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeTrack(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            AppInfo.getTitle(this, appTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are saved every time the screen loses focus.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog. Artist, album, year, listener stats and description each show their
     * heading, divider and text only when the text is non-empty, and are hidden otherwise. The
     * description scroll is restored in a posted runnable, after layout. The progress dialog
     * instead starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is not meant to be showing or the view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // Without a pending item a toast explains, and the progress and info dialogs are
            // removed.
            if (item == null) {
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    int errorId = R.string.error_no_url_setting_track_info;
                                    Toast.makeText(
                                            Audio472587.this, errorId, Toast.LENGTH_LONG).show();
                                    showingTrackInfo = false;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    removeDialog(DIALOG_TRACK_INFO);
                                }
                            });
                }
                return;
            }
            // A live stream is fetched only when isNewUrl accepts its URI. A stream that failed
            // before opens the dialog at once with empty metadata.
            if (item.source.isLive()) {
                if (isNewUrl(item.uri)) {
                    pendingItem = item;
                    final MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                        @Override
                        public void onLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onError(String source, int errorCode) {
                            // Only for ERROR_PARSE and ERROR_IO is the source kept in lastUrl. Any other code leaves
                            // it unchanged.
                            switch (errorCode) {
                                case MetadataTask.ERROR_PARSE:
                                case MetadataTask.ERROR_IO:
                                    lastUrl = source;
                                default:
                            }
                        }
                    };
                    StreamMetadataTask task = new StreamMetadataTask(streamListener);
                    currentTask = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            // Non-live items are read by a file or asset metadata task, and results come back
            // through metadataListener.
            pendingItem = item;
            final MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                @Override
                public void onError(String source, int errorCode) {
                }

                @Override
                public void onLoaded(TrackMetadata result) {
                    // With no retrieved info, artist, album and year are blanked rather than kept
                    // from the previous track.
                    TrackMetadata metadata = result != null ? result : TrackMetadata.empty();
                    // The fields are copied before posting so the runnable shows this result even
                    // if the metadata object changes later.
                    final String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            // Bundled assets are opened by descriptor under the playlist's folder. openFd throws
            // IOException when the asset cannot be opened that way, and the catch below still
            // shows the dialog with empty metadata.
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                currentTask = task;
                try {
                    String fileName = item.uri;
                    // A lookup restored before the list has come back has no folder, so the open
                    // below fails.
                    String folder = playlist != null ? playlist.folder : null;
                    String path = folder != null && !"".equals(folder)
                            ? folder + "/" + fileName : fileName;
                    task.execute(getAssets().openFd(path));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    currentTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                int errorId = item.source.isLive() ?
                                        R.string.error_no_metadata_available :
                                        R.string.error_unable_to_parse_metadata;
                                Toast.makeText(
                                        Audio472587.this, errorId, Toast.LENGTH_LONG).show();
                                // The info dialog still opens, with the title and description.
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any other item is read by URI with FileMetadataTask.
            FileMetadataTask task = new FileMetadataTask(metadataListener);
            currentTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Before each display of the menu, the shuffle and repeat submenus check the entries matching
     * the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed on return. EXPANDED status re-expands from
     * resources, SAVED reloads the saved file if it is under a day old, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio472587_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the last failed stream source and the status title. The scroll
     * offset is read from the live dialog view only while the dialog shows, and pendingItem is
     * saved only while a lookup is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent if no bind is pending, and binds the cache
     * service. The three local receivers are registered, each only once, since onStop clears their
     * fields. The controls are then redrawn from whatever state the service is in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConn, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, before the connection
            // arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConn, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already writing it.
        if (playlistExpandable && !Audio472587_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind and unregister mirrors a step in onStart, and the flags are reset so the
        // next onStart binds and registers again.
        if (serviceBinding) {
            unbindService(serviceConn);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConn);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. A foreground of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
