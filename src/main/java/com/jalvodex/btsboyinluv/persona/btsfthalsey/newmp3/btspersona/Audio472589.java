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
 * Receives clicks from the control bar buttons, which are wired in onCreate, and row clicks and
 * context-menu requests from the PlaylistAdapter it creates in refreshList, passing itself as both
 * listeners.
 */
public class Audio472589 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Resource id of the app title used in share texts; -1 means not yet resolved, and onCreate
     * fills it from AppInfo.getDefaultTitleRes only in that case.
     */
    int appTitleRes = -1;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    /**
     * Request code of a pending sound assignment (1 ringtone, 2 notification, 3 alarm), kept
     * across the permission dialogs so the later callbacks know what to finish; -1 means nothing
     * is pending, and every outcome path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position for the pending sound assignment; it pairs with permissionRequestCode and
     * both go back to -1 together.
     */
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; playTrackAt uses it to
     * decide between binding and refreshing the bar.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called and cleared in onStop; it keeps onStart and playTrackAt
     * from binding twice and decides whether onStop may unbind.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags start true and are never changed in this class; each one gates both adding
     * its context menu entry and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast reused by showToast, so a fresh message replaces the text of the one already on
     * screen rather than queueing a new toast.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved only while the dialog is showing and
     * reset to 0 whenever new track info is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are what onPrepareDialog puts into the info dialog; setTrackInfo writes
     * them, onSaveInstanceState saves them and onCreate restores them, and an empty or null text
     * hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Colour for active icons and texts on the control bar; applyToolbarColors replaces this
     * starting value from the toolbar theme or the palette swatch.
     */
    private int primaryIconColor = 0xdfffffff;
    /**
     * Dimmed companion of primaryIconColor, used for the shuffle and repeat indicators when their
     * mode is off.
     */
    private int secondaryIconColor = 0xdfffffff;
    private int toolbarColor;

    // Track info dialog state
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; cancelling the progress dialog, an asset open failure and
     * onDestroy cancel or drop it, and showTrackInfo and clearTrackInfo release it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * The uri of a live stream whose lookup is not to be repeated: when a live item's uri equals
     * it, the METADATA dialog shows empty metadata at once instead of starting a
     * StreamMetadataTask. Volatile so a write from any thread is seen by the main thread; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Audio Cache Manager service
    private boolean cacheBound;
    /**
     * Null whenever the cache service is not connected, and set back to null in onStop; every use
     * below checks it first.
     */
    private AudioCacheService audioCacheService;
    /**
     * The single cache sync pass in flight, replaced by runCacheTask and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Chooses how the playlist is obtained: true sends load, expand and save requests to the
     * playlist manager, false builds the list directly from resources. It survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are available;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh entry, or null before the menu exists or when refresh was
     * removed; startRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner when it sees it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: the next tick shows the time view when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it run
     * there after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet so it can be
     * saved and put back after recreation.
     */
    private String statusText;
    private CacheConnectionState cacheConnectionRef;
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and
     * the first of onServiceConnected or refreshList to act on it resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * The view fields are cached lookups; onStop nulls seekBar and titleView so they are found
     * again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * File name the playlist manager uses for saving and loading this list; it is also given to
     * the reload intent built for download-then-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio472589_playlist.json";
    /**
     * Key given to both playlist builders, the static one in onCreate and the one in
     * expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio472589/playlist_902497_702461_472589";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int INFO_DLG_ID = 2;
    static final int METADATA_DLG_ID = 3;
    /**
     * Request code of the write-settings screen; onActivityResult matches it, and it differs from
     * the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Connection to the player service; onStart and playTrackAt bind with it, and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference, so audioService may come out
            // null; the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            traceSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already has a non-empty list that matches ours, the activity
            // switches to the service's own instance, so later index changes made on either side
            // act on the same object; otherwise the service is handed this activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so this activity's list becomes the
                    // service's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(isCacheSupported());
                }
                isCacheSupported();
                // A pending auto-play index from the intent wins over the play-first flag, and
                // both are consumed here so they fire at most once, e.g. autoPlayTrack 4 plays
                // track 4 and sets it back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService field keeps its value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The two file calls come before runCacheTask, and the sync pass needs
            // audioCacheService, which is only now non-null; a pass started earlier from
            // refreshList skipped its checks for that reason.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio472589_cache.dat");
            runCacheTask();
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Also cleared here because the unbind in onStop may not be the path that ends the
            // connection.
            cacheBound = false;
            cacheConnectionRef = null;
            isCacheSupported();
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view by blinkVisible and then flips it, so the
        // view alternates between visible and invisible from tick to tick.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then posts itself again in 1000 ms while the
     * service reports playing; when playback stops, or the seek bar is gone, the loop ends, and
     * updatePlayerUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repost to update progress bar in 1 second
                        seekBar.postDelayed(Audio472589.this.progressUpdater, 1000L);
                    }
                    return;
                }
                traceSeekBar();
            }
        }
    };

    // Fixed switches, always true
    private static boolean shouldUpdatePlayerUi() {
        return true;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    // Fixed switches, always false
    private static boolean traceSeekBar() {
        return false;
    }

    private static boolean isCacheSupported() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that may act as parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472589_activity_title);
    }

    /**
     * Reconciles cache entries with files on disk and with what the player is doing, in the
     * background, then redraws the list on the main thread if any entry changed. runCacheTask sets
     * activity before execute; the task reads the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio472589 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Cancellation and the changed flag are both checked, and playlistView may already be
            // gone, so each is tested before redrawing.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Nothing is checked unless both a playlist and a connected cache service exist;
            // otherwise the pass returns false and no redraw follows.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once per pass, so all items in this pass see the same
                // values.
                boolean online = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // The empty item stands in for the current track when the player is on another
                    // list, so isSameAs never picks a row of this list as current.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    // The count is taken once; the loop also stops as soon as the task is
                    // cancelled, which leaves entries after that index unchecked until the next
                    // pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A kept entry stays only while there is a connection and its file
                            // exists; with no connection, or the file gone, it is unmarked and the
                            // pass reports a change.
                            if (cacheItem.downloaded) {
                                // Cached to Keep folder, make sure that file is still present
                                boolean kept = (online && isCached(activity, cacheItem.fileName));
                                if (!kept) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Cached to Cache folder, check whether file was moved to Keep folder
                                boolean kept = (online && isCached(activity, cacheItem.fileName));
                                if (kept) {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Update the state for this item
                            CacheItem.CacheState state = cacheItem.state;
                            // With Wi-Fi, a queued entry for a cacheable, non-live item is handed
                            // to the download queue.
                            if (wifi && state == CacheItem.CacheState.QUEUED) {
                                // Since we have WiFi, start download if not downloading already
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // player's current track of this list is set to STOPPED, so stale
                                // rows stop showing as active.
                                if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, by isStreaming, and PAUSED while paused; a stopped player
                        // leaves it as it is.
                        if (playingThisPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Cached to Keep folder, make sure that file is still present
                                boolean kept = (online && isCached(activity, cacheItem.fileName));
                                if (!kept) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Cached to Cache folder, check whether file was moved to Keep folder
                                boolean kept = (online && isCached(activity, cacheItem.fileName));
                                if (kept) {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any entry changed, which decides whether onPostExecute redraws the
            // list.
            return new Boolean(changed);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DLG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case METADATA_DLG_ID:
                // Indeterminate progress shown while a metadata task runs; onPrepareDialog for the
                // same id starts that task.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the lookup and drops the request;
                        // removeDialog discards the cached instance so the next request builds and
                        // prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(METADATA_DLG_ID);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is written on every pause so refreshList can scroll back to it.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DLG_ID:
                // The info dialog is only filled while it is meant to be showing; the view must
                // already exist from onCreateDialog.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or null title falls back to the no-title string.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case METADATA_DLG_ID:
                // pendingTrackInfoItem is the request. Without one, TrackInfoErrorTask is
                // posted so it runs after showDialog has returned.
                final AudioItem item = pendingTrackInfoItem;
                final Audio472589 activity = this;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(activity));
                    }
                    return;
                }
                // Live streams go through StreamMetadataTask with a TrackDialogListener; a uri
                // equal to lastBadHtml, or a null uri, skips the lookup and opens the dialog with
                // empty metadata.
                if (item.source.isLive()) {
                    if (!isDifferentFromLastBadHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackDialogListener loadedListener = new TrackDialogListener(activity, item);
                    StreamMetadataTask downloadCallbacks = new StreamMetadataTask(loadedListener);
                    trackInfoTask = downloadCallbacks;
                    downloadCallbacks.execute(item.uri);
                    return;
                }
                // Non-live items are looked up locally: bundled assets from an asset descriptor,
                // anything else from its uri.
                pendingTrackInfoItem = item;
                TrackInfoLoadedListener trackInfoLoadedListener = new TrackInfoLoadedListener(activity, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoLoadedListener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String fileName = item.uri;
                        // Asset tracks are read relative to the playlist's folder. Folder "music"
                        // with url "a.mp3" opens "music/a.mp3", and a null or empty folder opens
                        // the url as given.
                        // A lookup restored before the list has come back has no folder, so the open
                        // below fails.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for example when the path does not exist, which leads to the
                        // catch below.
                        assetMetadataTask.execute(getAssets().openFd(fileName));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoResetTask(activity, item));
                            return;
                        }
                        return;
                    }
                }
                // Non-asset items pass their uri straight to FileMetadataTask.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoLoadedListener);
                trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(item.uri);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this activity's list to the service and then sends the play action with
            // the list's current index, or 0 without a list; a current index of 3 sends
            // TRACK_INDEX 3. With no service connected the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", trackPosition);
                playerIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, prev and next go to the service; otherwise only
            // the local current index moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the mode saved in preferences, not the playlist field, so the
            // button follows the stored setting.
            Playlist.PlaybackOrder currentMode = getSavedShuffleMode();
            if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode currentMode = getSavedRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for a ringtone, that the device has telephony; the first failing
     * check shows a toast and stops. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setItemAsSound(final int position, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for any type other than ringtone, notification or alarm, and
            // only those three are passed here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Records the request, then, if the storage permission is missing, either explains it in a
     * dialog first or asks straight away; in both cases the work finishes in
     * onRequestPermissionsResult with the stored track index. With the permission already held it
     * maps code 1, 2 or 3 to the sound type at once and clears the pending state.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the field rather than the parameter, so the
                                // code read is whatever is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio472589.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the pending
                                // assignment.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogListener, cancelHandler);
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                return;
            }
        }
        // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code does nothing.
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // PlaylistAdapter.ContextMenuListener implementation
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the row has an item; without one only the
            // generic header is set.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the refusal in setItemAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // addCacheAndPlayerItems also receives whether this row is the service's current track of
        // this list, which is false when no service is connected.
        addCacheAndPlayerItems(menu, position, item, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        String text;
        int toastStringId;
        switch (item.getGroupId()) {
            // The item is parked in pendingTrackInfoItem and the progress dialog is shown;
            // onPrepareDialog for that dialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingTrackInfoItem = trackItem;
                        showDialog(METADATA_DLG_ID);
                    }
                }
                return true;
            case 1:
                // On Android 6 and later without the write-settings grant, the user is first sent
                // through requestWriteSettings, and onActivityResult resumes with the same code
                // and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                return true;
            case 4:
                // Shares a plain-text description of the chosen track, or shows a toast when the
                // list or the item is missing.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            text = buildTrackDescription(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastStringId = R.string.error_no_playlist;
                        Toast.makeText(this, toastStringId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download then play: builds a PendingIntent that will send the PLAY action with this
            // track's index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist file, and hands it to the cache download either directly or
            // through a DOWNLOAD intent when the cache service is not bound. Live and
            // non-cacheable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // PendingIntents that differ only in extras are treated as the same one
                        // unless their request codes differ, so each one takes a fresh code from
                        // PendingIntentIds.next().
                        int requestCode = PendingIntentIds.next();
                        Playlist activePlaylist = playlist;
                        String title = trackItem.title;
                        Intent playTrackIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", id);
                        playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX", Audio472589_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio472589_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playTrackIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playTrackPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, playTrackPendingIntent);
                            } else {
                                // Queue the download and play the track when it is ready
                                intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues the download without playing, directly when the cache service is bound and
            // through a DOWNLOAD intent with AUTOPLAY false when it is not.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                            return true;
                        }
                        intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            // Both play entries start the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, like stop below, acts only when the service is on this list and this row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                return true;
            // Rewind seeks the player to 0 when this row is the current track and resets the
            // stored progress for its uri; for any other row only the stored progress is reset,
            // which needs the cache service. The rows are redrawn only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the download directly when the cache service is bound, or through a DELETE
            // intent when it is not.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackItem.uri);
                            return true;
                        }
                        // Delete the cache item
                        intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ViewStub stub;
        boolean wasShowingTrackInfo;

        super.onCreate(savedInstanceState);

        // Get an instance of the Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472589_activity_title);
        // The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler; the calls below use it without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 marks the app title as not yet resolved.
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getDefaultTitleRes(this);
        }
        // A restored pending lookup also counts as showing track info, which makes the load below
        // pass a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back into the view right away so the bar keeps its text
            // across rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is already expanding, no new request is made; its result will reach
        // PlaylistManagerReceiver once onStart registers it, and only the spinner is restarted
        // here.
        if (!Audio472589_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472589_track_types, R.array.Audio472589_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh entry; DAY_IN_MILLIS is 86,400,000 ms.
                needRefreshAction = true;
                // When a track info dialog is being restored, the maximum age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder;
                // The playlist is static, read directly from array resources
                builder = new Playlist.Builder(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.addTracks(
                        this,
                        R.array.Audio472589_track_files,
                        R.array.Audio472589_track_titles,
                        R.array.Audio472589_track_descriptions,
                        R.array.Audio472589_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The id is the class name, the same as in expandPlaylist, so lists from either
                // path carry the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio472589_track_types, R.array.Audio472589_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio472589_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(0x00000002);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        final int id = item.getItemId();
        // Going to the current track only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            String title;
            title = "";
            // Sharing uses the now-playing text (skipping the placeholder) plus the url of a
            // remote track. Without a prepared service it uses the current playlist item, and
            // finally falls back to the app title.
            if (audioService != null && audioService.isPrepared()) {
                // A now-playing text equal to the no-track placeholder is skipped, and a remote
                // track adds a space and its uri.
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildTrackDescription(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                String appTitle = AppInfo.getTitle(this, appTitleRes);
                title = getString(R.string.listening_to, appTitle);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
        } else {
            handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes saved in preferences, so the menu
        // follows the stored settings rather than the playlist fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio472589_PlaylistManager.readStatus(this);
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in progress is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bindService result is stored directly, so a failed bind leaves cacheBound false
            // and onStop will not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Initialize audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Initialize ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Initialize playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // May run before the service connects, in which case the bar shows the no-track state
        // until onServiceConnected updates it.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio472589_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding a connection that was never bound throws, so it is done only when a bind was
        // requested.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these makes the next setTrackTitle look the view up again and lets
        // updatePlayerUi refresh the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Checks the cache entries against the files and the player. It runs for each new list, and
     * again once the cache service connects, since the task does nothing without it.
     */
    private void runCacheTask() {
        // Cancelling the previous pass means only the newest one can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps its playlist, scrolls to the position
     * saved by savePlaylistState, starts a cache sync, and then handles a pending auto-play or
     * play-first request.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio472589
                    )
            );
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
        // Restore last position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        runCacheTask();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list;
            // for example autoPlayTrack 2 with the service paused on this same list plays nothing,
            // but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a play-first request it returns here, leaving the flag as it is.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrackAt(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Applies the order to this list and to the service's list, shuffling the service's one only
     * when hasSameOrder reports it differs from ours, then stores the mode name in preferences so
     * the getSaved methods return it.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, final String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioListPlaylist = null;
        if (audioService != null) {
            audioListPlaylist = audioService.getPlaylist();
        }
        if (audioListPlaylist != null) {
            audioListPlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!audioListPlaylist.hasSameOrder(playlist)) {
                        audioListPlaylist.shuffle();
                    }
                } else {
                    audioListPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // after.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            // The timer may stop in its hidden phase, so the time view is made visible explicitly.
            blinkController.stop();
            // Leave the time view visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on a Stopped broadcast to put the bar back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Before Android 6, write-settings access is granted at install time, so only later versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Treats the device as having telephony unless the phone type is PHONE_TYPE_NONE; with no
     * TelephonyManager the answer is true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Hands the manager an empty list carrying the key, modes and id through the static
     * setCurrentPlaylist, then starts EXPAND with the four resource array ids and the file name,
     * asking it to save afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // Request that the playlist be expanded
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472589_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio472589_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472589_track_files);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472589_track_titles);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472589_track_descriptions);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472589_track_types);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A null uri counts as not different, so a live item without a uri skips the lookup as well.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The list goes to the manager through the static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.action.SAVE", null, this, Audio472589_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio472589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, adds a space and the uri
     * for remote tracks, uses the uri when there is no title, and wraps the result in the
     * listening_to string. For example title "Song" with artist "A" and album "B" gives "Song (A,
     * B)" before wrapping; a null item wraps "".
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String title = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = trackTitle + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else {
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    title = trackItem.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Shows the spinner in the refresh entry if the menu exists; otherwise it marks it to be
     * started by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean delayed;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            delayed = false;
        } else {
            delayed = true;
        }
        startProgressWhenReady = delayed;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the local current index first, then needs the adapter item and a service; if either is
     * missing nothing plays, though the index has already changed. The play intent carries the
     * index, and if the service is not bound it is bound with the same intent.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // playlistView is set in onCreate, before anything can call this.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (recyclerAdapter != null) {
            trackItem = (AudioItem) recyclerAdapter.getItem(trackIndex);
        }
        if (trackItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Send the play command to the audio service
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayWhenReady(false);
        Intent runIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        runIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", trackIndex);
        startService(runIntent);
        // Nulling the title view makes updatePlayerUi take the new track's now-playing text.
        titleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(runIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Shuffle on tints the button with the primary colour and keeps its drawable; off resets the
     * drawable and uses the dimmed colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF uses the dimmed colour and both repeat modes
     * the primary colour, applied by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes the icon colour from the argument, or with -1 from the toolbar theme; without a theme
     * the previous primary colour stays. The secondary colour is the primary dimmed for the theme,
     * and the two are applied to the bar's buttons, time and title.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, theme));
                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryIconColor = ThemeAttrs.dimColor(ThemeAttrs.themedContext(this, toolbarThemeId), primaryIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Real metadata is anything non-null other than the TrackMetadata.empty() instance, compared
     * by identity. The title gets two line separators and the description when one exists; artist,
     * album and year are blanked so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getDescription().length() > 0 ? item.title + line + line + metadata.getDescription() : item.title);
            // A non-zero online status is shown as online. Listener counts and bitrate follow, one
            // per line.
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += line + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += line + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += line + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup is over: its task and item are let go.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called once every track info field is set: new info starts scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown. onPrepareDialog fills it from the fields each time it
     * is shown, so nothing is left to do here.
     */
    void prepareTrackDialog() {
    }

    /**
     * Releases the request, then posts the dialog work to the main thread so it runs after the
     * caller returns: the progress dialog is removed, fields are filled, the scroll offset reset
     * and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(METADATA_DLG_ID);
                            setTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(INFO_DLG_ID);
                            isDifferentFromLastBadHtml(item.uri);
                        }
                    });
        }
    }

    // Read the saved shuffle mode, if any or use default
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.PlaybackOrder.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaybackOrder();
                } else {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and this list, updates the indicator and stores the name so
     * getSavedRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Request that the playlist be loaded
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.action.LOAD",
                null, this, Audio472589_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when the service is connected and its list matches this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this app's package, whose return lands in onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogListener, cancelHandler);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and shows one of two states: the service's track
     * when it is playing this list, or an idle bar with zero times and the no-track title. In the
     * first state it sets the range, time labels and buttons and starts the progress loop if
     * playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the status is the no-track placeholder, so an error text
                    // shown earlier is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        // A position of -1 resets the bar to 0 and shows 0:00.
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only when the service is on
                                // this list; the label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }
                );
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlinking();
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty key and an existing file at the path
     * the service gives for that key.
     */
    private static boolean isCached(Audio472589 activity, String key) {
        return activity.audioCacheService != null && key != null && key.length() > 0
                && new File(activity.audioCacheService.getFilePath(key)).exists();
    }

    // PlaylistAdapter.ItemClickListener implementation: play the selected track
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog runs cancelHandler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    // Update play/pause buttons state
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean thisPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Adopts the loaded playlist in the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after playlist has been replaced, so equals compares the service's list with the
        // new one. When they differ and do not match, it returns and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.ensureInitialized();
                if (!savedPlaylist.equals(playlist)) {
                    if (!savedPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = savedPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by uri, and -1 means not found.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(savedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player state before it is handed to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service is on this activity's list. STATE_CHANGED updates
     * buttons, blinking and progress by playback state; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED".equals(action)) {
                final String s = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
                intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(s)) {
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
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdatePlayerUi();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
                    // Update the seek bar to reflect the new progress position
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                    return;
                }
                traceSeekBar();
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String playingText = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; while stopped, a real text
                // replaces a shown real title with an empty one.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both ringtone broadcasts are recognised but cause no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded list replaces this
     * activity's list with the saved modes applied, is synced to the service and redrawn; a list
     * that could not be loaded triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder shuffleMode;
            boolean adoptPlaylist;
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: adopt when the service is connected and
                // either has no list or has one matching the old list; a service on another list
                // keeps its list.
                adoptPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                newPlaylist = Audio472589_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved again through the manager; the expanded branch skips
                    // this because expansion was requested with save-after-expanding.
                    savePlaylist();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdatePlayerUi();
                    updatePlayerUi();
                    traceSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSupported();
                }
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                adoptPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                newPlaylist = Audio472589_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSupported();
                }
                stopRefreshAnimation();
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from the activity's
     * getPreferences file that keeps the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index; refreshList reads back only the row position.
     */
    private void savePlaylistState() {
        // Save the list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
