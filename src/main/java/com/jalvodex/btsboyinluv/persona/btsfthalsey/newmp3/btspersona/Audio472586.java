/*
 * Shows one audio playlist as a scrolling list and drives playback through a bound AudioService,
 * keeping the seek bar, time labels, title and play/pause buttons in step with the local
 * broadcasts that service sends. The playlist is either built straight from the track resource
 * arrays or, when it is expandable, loaded and expanded through Audio472586_PlaylistManager, whose
 * results come back as broadcasts handled by PlaylistManagerReceiver. A bound AudioCacheService
 * holds per-track download state, and CacheTask reconciles that state with the files on disk and
 * with the player each time the list is refreshed or the cache service connects. Binding and
 * receiver registration happen in onStart and are undone in onStop. Context menu entries set
 * tones, share, show track info through two numbered managed dialogs, and start, queue, cancel or
 * delete downloads.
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
import android.content.res.AssetManager;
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

public class Audio472586 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches on it to retry the pending tone request.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Set from onToolbarSwatchReady only when that callback gets a background other than -1, and
     * used as the background of the music controls layout.
     */
    private int toolbarColor;

    private static boolean flagEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio472586_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a second onStart without an onStop does not register
     * it twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one cache task is kept: runCacheTask cancels the previous one before starting a new
     * one, and onStop cancels it and clears the field.
     */
    private CacheTask cacheTask;

    /**
     * Looked up once in onCreate. The broadcast receivers, playTrack and bindPlayerUi call
     * getAdapter on it without a null check, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It can be a different object from the service's playlist;
     * matches() decides whether the two are the same list, and on connection the activity adopts
     * the service's instance when they match.
     */
    private Playlist playlist;

    /**
     * Obtained at the start of onCreate; onStart and onStop register and unregister every receiver
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only set when onCreateOptionsMenu keeps the refresh item; null means there is no item to
     * turn into a spinner yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request that arrived while refreshMenuItem was still null, so
     * onCreateOptionsMenu can apply it once the menu exists. It is also saved in the instance
     * state.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The fields from here down to trackInfoDescription are the content of dialog 2. showTrackInfo
     * writes them, onPrepareDialog displays them, and they are saved and restored so a recreated
     * activity can rebuild the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress for dialog 3. It is saved as a parcelable; a
     * non-null value after restore marks an interrupted lookup. It is cleared when the lookup
     * finishes, fails to open or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * True while dialog 2 should be visible. showTrackInfo sets it; the dialog's OK button and
     * cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose info lookup failed. hasNewHtml reports false for it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a list that must be expanded through the playlist
     * manager. It controls whether onStop saves the list and whether onRestart reloads it, and it
     * is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh that finds no auto-play track starts
     * track 0 and then clears this flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and share texts use it as the
     * fallback title.
     */
    int appTitleRes = -1;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be replaced or cleared, and it is restored in onCreate.
     */
    private String statusText;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The tone request waiting on a permission answer, as a PERMISSION_TYPE_* value and a list
     * position. -1 in both means nothing is pending, and every outcome of the permission flow
     * resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These three values are also the request codes given to requestPermissions, so
     * onRequestPermissionsResult can switch on the request code to know which tone to set.
     */
    static final int PERMISSION_TYPE_RINGTONE = 1;
    static final int PERMISSION_TYPE_NOTIFICATION = 2;
    static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily by bindPlayerUi and the text setters. onStop nulls seekBar
     * and titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * A single toast is reused by showToast, so a new shuffle or repeat message replaces the one
     * on screen.
     */
    private Toast toast = null;

    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons swaps them with View.GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting value only; applyThemeColors replaces it from the toolbar theme or a swatch. The
     * active tint colours the playback buttons and time texts, and an enabled shuffle or repeat
     * indicator.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Derived in applyThemeColors by dimming activeTint; it marks shuffle and repeat indicators
     * that are off.
     */
    private int inactiveTint = 0xdfffffff;

    /**
     * Set in onServiceConnected from the binder's weak reference and nulled in onDestroy. Nearly
     * every control checks it before use.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set just before bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when serviceBinding is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects and nulled in onStop. Context menu actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Holds the result of bindService, so it is true from the bind call on, before the connection
     * arrives; onStop unbinds when it is set.
     */
    private boolean cacheBound;
    private CacheConnectionState pendingRequest;

    /**
     * Switches for the context menu entries. Each one is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean shareVisible = true;

    /**
     * Toggled on each blinker tick; it holds the visibility the next tick applies to the
     * current-time label.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started when the service pauses on this list. Each tick flips the current-time label between
     * visible and invisible; stopBlinking stops it and makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is looked up lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label once, then reposts itself
     * after 1000 ms while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop; bindPlayerUi
                    // starts it again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, by whichever of onServiceConnected and refreshList first finds both the playlist and
     * the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. It reconciles the service's playlist with the one on screen and
     * then starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The reference from serviceReference.get() is checked for null below before the service
            // is used.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // bindPlayerUi runs right after the flag is set, so the controls reflect the service
            // before the playlists are reconciled below.
            serviceBound = true;
            bindPlayerUi();
            if ( audioService != null)
            {
                // A service already paused on this list when the activity connects gets the
                // blinking time label at once, as the Paused broadcast would give it.
                if (isPlayingCurrentPlaylist())
                {
                    if ( audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            // With no playlist yet, reconciliation waits for the PlaylistManagerReceiver, which
            // gives the loaded list to the service.
            if ( playlist != null)
            {
                if ( audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this screen's list without
                    // starting playback.
                    if ( servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                    }
                    else
                    {
                        // When both lists match, the activity adopts the service's instance, so
                        // rows show the service's current index and state; a service playing an
                        // unrelated list is left untouched.
                        boolean isSamePlaylist = playlist.matches(servicePlaylist);
                        if (isSamePlaylist)
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending auto-play track takes precedence over refreshPending, and both are
                    // cleared here so refreshList does not start playback a second time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else
                    {
                        if (refreshPending)
                        {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                }
            }
            // Both icons are redrawn from the stored preferences, since the tints may have changed
            // before the connection arrived.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The cache file calls come before runCacheTask, so the task reads entries from the
            // file this screen selects. The task is started here because any run begun before the
            // connection saw no cache service and did nothing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio472586_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Handles broadcasts from AudioService. Every action is ignored while the service is not
     * playing the list on this screen, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
                intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState)
                {
                    // Preparing shows the new title and the pause button, and resets the seek bar
                    // and time to zero before any position arrives.
                    case Preparing:
                    {
                        if ( audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Paused shows the play button and starts blinking the time label, which stops
                    // again on Preparing, Playing or Stopped.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                    // bindPlayerUi re-reads the duration and position and restarts the
                    // once-a-second progress polling.
                    case Playing:
                    {
                        bindPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Stopped:
                    {
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows, since each row shows the playback state of
                // its own track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Position broadcasts move the seek bar and time label directly, without asking
                // the service.
                if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int currentTime = intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);

                        setCurrentTimeText(TimeFormat.format(currentTime));
                    }
                }
                else
                {
                    // An empty title becomes the no_track placeholder. A real title is blanked
                    // while the service is stopped and the status text is not the placeholder,
                    // matching what the Stopped case leaves.
                    if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String title = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.no_track);
                        }
                        else
                        {
                            if ( audioService != null)
                            {
                                if ( audioService.getState() == AudioService.PlaybackState.Stopped)
                                {
                                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    {
                                        title = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(title);
                    }
                    else
                    {
                        // TRACK_CHANGED is accepted by the filter but changes nothing here; ERROR
                        // puts its message in the title when the extra is present.
                        if (!"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED".equals(action))
                        {
                            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR".equals(action))
                            {
                                String message = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                                if (message != null)
                                {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two tone service results; both end here without changing the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Handles results from Audio472586_PlaylistManager. A loaded or expanded list replaces the one
     * on screen, is given to the service and redraws the list; a list that could not be loaded is
     * expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateString;

            boolean isSamePlaylist;
            String action = intent.getAction();
            // The new list is read from the manager's static current playlist, not from the
            // intent.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so the comparison uses the previously
                // shown list. It is also true when the service has no playlist. When it is true,
                // audioService was non-null here, and the setPlaylist call below relies on that.
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored shuffle and repeat choices are read before the list changes and
                // copied onto it, so a loaded list does not bring back modes from the time it was
                // saved.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldPlaybackOrder = getShuffleMode();
                // A null result leaves the current list and the controls as they are.
                Playlist newPlaylist = Audio472586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {

                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaybackOrder;
                    // applyPlaylistToService gives the list to the service whenever the service is
                    // bound, keeping its current track where it can.
                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves right away; for an expansion the manager was
                    // asked to save after expanding.
                    savePlaylist();
                    // Here the service takes the list again with startIndex 0, even after
                    // applyPlaylistToService.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the list changes, the controls and the paused-state blinking are
                    // brought up to date in the same way as on service connection.
                    bindPlayerUi();
                    if ( audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if ( audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // A list that could not be loaded from the saved file, for example one older than
                // the requested maximum age, is rebuilt from the resource arrays by
                // expandPlaylist.
                if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    expandPlaylist();
                }
                else
                {
                    // Same steps as LOADED apart from saving, and the refresh spinner is hidden
                    // even when the manager returns no list.
                    if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                        Playlist.PlaybackOrder oldPlaybackOrder = getShuffleMode();
                        Playlist newPlaylist = Audio472586_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null)
                        {
                            playlist = newPlaylist;
                            playlist.repeatMode = oldRepeatMode;
                            playlist.playbackOrder = oldPlaybackOrder;
                            applyPlaylistToService(playlist);
                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (isSamePlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    }
                    else
                    {
                        // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes
                        // anything, hiding the spinner that expandPlaylist showed.
                        if (!"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                stateString = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
                                if (stateString != null)
                                {
                                    // valueOf throws on an unknown name, so the STATUS extra must
                                    // hold a PlaylistStatus constant name.
                                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                                    switch (status)
                                    {
                                        case ERROR_EXPANDING:
                                        {
                                            hideRefreshAction();
                                        }
                                        break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread and corrects the cache entries of each track in the shown list. It
     * clears cached marks whose files are gone, confirms finished downloads, requeues queued
     * downloads, and keeps the playing, streaming and paused marks on the service's current track
     * only. It returns whether any entry changed.
     */
    final class CacheTask extends AsyncTask
    {
        /**
         * Must be set before execute; runCacheTask does this.
         */
        Audio472586 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean uiUpdateRequested = false;
            // Without a playlist or a bound cache service the task changes nothing and returns
            // false.
            if ( activity.playlist != null && activity.audioCacheService != null)
            {
                // The file checks below run only when isWifi is true; when it is false,
                // localFileExists stays false and each downloaded entry is marked not cached.
                // Queued downloads need only isConnected.
                boolean allowDownloads = NetworkState.isWifi();
                boolean allowQueuedDownloads = NetworkState.isConnected();

                // With the service bound, each row is also checked against what the service is
                // playing; the branch below handles the unbound case.
                if ( activity.audioService != null)
                {
                    // When the service plays another playlist, no row can be the current track.
                    // The row checks below also test isSamePlaylist.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty gives isSameAs a non-null item when the service plays
                    // another list; the isSamePlaylist test below rules those rows out anyway.
                    AudioItem currentTrack = null;
                    if (isSamePlaylist)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }

                    // Checking isCancelled on each row lets a newer runCacheTask or onStop end
                    // this pass early.
                    int listCount = activity.playlist.size();
                    for (int index = 0; index < listCount; ++index)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uriKey = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);

                            // Only tracks the cache service already has entries for are corrected
                            // here.
                            if (activity.audioCacheService.isCached(uriKey))
                            {
                                CacheItem cacheData = activity.audioCacheService.getItem(uriKey);
                                // An entry marked downloaded is unmarked when its file name is
                                // empty, its file is missing, or the file check was skipped.
                                if (cacheData.downloaded)
                                {
                                    boolean localFileExists = false;
                                    if (allowDownloads)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheData.fileName != null) &&
                                                (cacheData.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(cacheData.fileName)).exists()))
                                        {
                                            localFileExists = true;
                                        }
                                    }
                                    if (!localFileExists)
                                    {
                                        activity.audioCacheService.setCached(uriKey, false);
                                        uiUpdateRequested = true;
                                    }
                                }
                                else
                                {
                                    // An unmarked entry in DOWNLOADED state is a finished
                                    // download: with its file present it is marked cached, without
                                    // it it goes back to NONE. Either way the list is redrawn.
                                    if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean localFileExists = false;
                                        if (allowDownloads)
                                        {
                                            if ((activity.audioCacheService != null) &&
                                                    (cacheData.fileName != null) &&
                                                    (cacheData.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheData.fileName)).exists()))
                                            {
                                                localFileExists = true;
                                            }
                                        }
                                        if (localFileExists)
                                        {
                                            activity.audioCacheService.setCached(uriKey, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.NONE);
                                        }
                                        uiUpdateRequested = true;
                                    }
                                }
                                // cacheData is the entry read before the updates above.
                                CacheItem.CacheState state = cacheData.state;
                                // A QUEUED entry is handed to the download queue again when the
                                // device is connected, but only for cacheable tracks that are not
                                // live streams.
                                if (allowQueuedDownloads &&
                                        (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable())
                                    {
                                        if (!audioItem.source.isLive())
                                        {
                                            activity.audioCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                }

                                else
                                {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is set to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!isSamePlaylist || !isCurrent)
                                        {
                                            activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.STOPPED);
                                            uiUpdateRequested = true;
                                        }
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; in any other state its mark is left as it was.
                            if (isSamePlaylist && isCurrent)
                            {
                                if ( activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.PLAYING);
                                    }
                                    uiUpdateRequested = true;
                                }
                                else
                                {
                                    if ( activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.PAUSED);
                                        uiUpdateRequested = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, so no playing, paused or
                    // queued state changes.
                    int listCount = activity.playlist.size();
                    for (int index = 0; index < listCount; ++index)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uriKey = audioItem.uri;
                            if (activity.audioCacheService.isCached(uriKey))
                            {
                                CacheItem cacheData = activity.audioCacheService.getItem(uriKey);
                                if (cacheData.downloaded)
                                {
                                    boolean localFileExists = false;
                                    if (allowDownloads)
                                    {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheData.fileName != null) &&
                                                (cacheData.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(cacheData.fileName)).exists()))
                                        {
                                            localFileExists = true;
                                        }
                                    }
                                    if (!localFileExists)
                                    {
                                        activity.audioCacheService.setCached(uriKey, false);
                                        uiUpdateRequested = true;
                                    }
                                }
                                else
                                {
                                    if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean localFileExists = false;
                                        if (allowDownloads)
                                        {
                                            if ((activity.audioCacheService != null) &&
                                                    (cacheData.fileName != null) &&
                                                    (cacheData.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheData.fileName)).exists()))
                                            {
                                                localFileExists = true;
                                            }
                                        }
                                        if (localFileExists)
                                        {
                                            activity.audioCacheService.setCached(uriKey, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uriKey, CacheItem.CacheState.NONE);
                                        }
                                        uiUpdateRequested = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result is read back in onPostExecute.
            return new Boolean(uiUpdateRequested);
        }

        /**
         * Runs on the main thread; it redraws the list only when the task was not cancelled and
         * some entry changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passes "material" to the shared checker along with this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The metadata task is cancelled before the activity goes, so its callback does not post
     * dialog work for this instance; the service reference is dropped and blinking stopped before
     * the base class runs.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, and then either builds the playlist from resources or asks the playlist manager
     * to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472586_activity_title);

        // The controls are inflated before the buttons are looked up below, so findViewById can
        // find play, pause and the others.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub produces no view it is hidden, and the button lookups below find
            // nothing.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when it is still null, and only buttons found in the
        // layout get this activity as their click listener.
        if( playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // The previous, next, shuffle and repeat buttons are not kept in fields; they are found
        // again by id when they are tinted.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Looked up without a null check; the layout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since the field starts at -1.
        if ( appTitleRes == -1)
        {
            appTitleRes = AppInfo.getDefaultTitleRes(this);
        }

        boolean showTrackInfoDialog = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            showTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still running when the activity was recreated counts as a track
            // info dialog being shown, which affects the maxAge chosen below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( trackInfoItem != null)
            {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is put back in the title view at once, before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner that was wanted before recreation is shown again when the menu is built.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null)
        {
            // Read on every create, so recreating the activity from the same intent asks for the
            // track to be played again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No restart of track 0 is pending at start.
        refreshPending = false;
        // While the manager is loading or expanding, no second load is started; its broadcast will
        // deliver the list.
        boolean loadingOrExpanding = Audio472586_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding)
        {
            // The expandable check looks only at the types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472586_track_types, R.array.Audio472586_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAge is the age limit passed to the manager's load. DateUtils.DAY_IN_MILLIS is
                // 86,400,000 ms, so a list saved up to a day ago is accepted; an older one comes
                // back as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                long maxAge = 0;
                if (!showingTrackInfo && !showTrackInfoDialog)
                {
                    // 0 is passed instead while a track info dialog is being restored.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The list arrives later through PlaylistManagerReceiver; until then playlist
                // stays null.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built at once from the four resource arrays and shown
                // without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key and id are used by expandPlaylist, so lists built either way match.
                builder.key = "Audio472586/playlist_902497_702461_472586";
                builder = builder.addTracks(this, R.array.Audio472586_track_files, R.array.Audio472586_track_titles, R.array.Audio472586_track_descriptions, R.array.Audio472586_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist id, which the download-and-play intent also
                // passes to the service.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio472586_track_types, R.array.Audio472586_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running, the spinner is requested at once; showRefreshAction
            // remembers it until the menu exists.
            boolean expanding = Audio472586_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Gives newPlaylist to the service. When the service holds another instance of a matching
     * list, the service's current track is looked up in the new list and selected there, so
     * playback keeps its place.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing when the service is not bound or no list is given.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // This step runs only when the service's list is a different object from the
                // screen's current list.
                if (!servicePlaylist.equals(playlist))
                {
                    // Returning here leaves the service's unrelated playlist and its index as they
                    // were.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The saved index is trusted only when the service's list has a current index
                    // and the item there is the one the service is playing. Otherwise the playing
                    // item is searched in the new list, first as an item and then by uri; for
                    // example a track that moved from position 2 to 5 is found at 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found in the new list is not applied, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, which then takes newPlaylist as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the options menu: the share item is kept or removed by shareVisible, and the refresh
     * item by needRefreshAction. A spinner requested earlier is applied once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be set before showRefreshAction runs, or the request would only be
        // stored again.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload of the base class is called with the inflater already used
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad is loaded again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles toolbar actions; any item not marked handled here is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        Intent intent;
        String title;
        switch( item.getItemId() )
        {
            // The shuffle cases leave ret false, so after the mode changes the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
            {
                ret = false;
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                ret = false;
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            }
            break;
            // The repeat cases count as handled only when a playlist exists; without one the item
            // goes to the base class and the mode is not changed.
            case R.id.repeat_mode_off:
            {
                ret = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                ret = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                ret = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
            }
            break;
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
            {
                ret = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            // Builds the share text from the playing track when the service has prepared audio,
            // otherwise from the list's current track, and falls back to the app title when both
            // give nothing.
            case R.id.share:
            {
                title = "";
                // For example, now-playing text "Song" from a remote item gives
                // listening_to("Song") followed by a space and the item's uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String description = audioService.getNowPlayingText();
                    if ((description != null) && (description.length() > 0))
                    {
                        String initialTitle = getString(R.string.no_track);
                        if (!description.equals(initialTitle))
                        {
                            title = getString(R.string.listening_to, description);
                        }
                    }
                    // Only remote items get their uri added to the text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (title.length() > 0)
                        {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                else
                {
                    // Without prepared audio, the current row of the list is described instead;
                    // with no current row the text stays empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeTrack(currentItem);
                    }
                }
                String text = title;
                // An empty text is replaced with the listening_to string around the app title.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                ret = true;
            }
            break;

            // The scroll position is saved first, so refreshList can scroll back to it once the
            // expanded list arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                ret = true;
            }
            break;

            // Stopping goes through a start-service intent with the service's stop action.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;

            }
            break;

            default:
                break;
        }
        // Items left unhandled, including the shuffle choices, go on to the base class.
        if( ret == false )
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Stores the list's scroll position, and the playlist's player state and current index, in the
     * activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, for example in an empty list; the stored
            // index is then 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // The player state and track are written only when a playlist exists;
                    // listIndex is written either way.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the track info and status fields under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is running; onCreate treats its presence as
        // an interrupted lookup.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing; otherwise no
        // scroll value is saved, and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if ( v!=null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs call this every time they are shown. For dialog 2 it fills the fields from
     * the saved strings; for dialog 3 it starts the metadata lookup, so each showing of the
     * progress dialog starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless showingTrackInfo is set and the view was inflated by
        // onCreateDialog.
        if (id == 2)
        {
            if (showingTrackInfo &&
                    (trackInfoView != null))
            {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    String trackTitle = null;
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                    {
                        trackTitle = trackInfoTitle;
                    }
                    else
                    {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    view.setText(trackTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream info and description sections follow the same
                // rule: heading, divider and text are shown only when the string is non-empty and
                // hidden with GONE otherwise.
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only in the description branch,
                        // since only the description is expected to be long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text has been laid out, so the scroll can
                            // reach offsets beyond the old height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Copied to a final local so the callbacks below keep the item even after the field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // For live streams a lookup runs only when the uri differs from lastBadHtml. A
                // repeat request for a stream whose lookup failed shows the dialog at once with
                // empty metadata.
                if (item.source.isLive())
                {
                    // A uri equal to lastBadHtml skips the lookup, and the dialog opens at once
                    // with empty metadata.
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        // Both callbacks run from the stream task; onLoaded leads to
                        // showTrackInfo, which closes the progress dialog and opens dialog 2.
                        final MetadataTask.Listener callback = new MetadataTask.Listener()
                        {
                            @Override
                            public void onLoaded(TrackMetadata result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String source, int errorCode)
                            {
                                // lastBadHtml is set when the lookup fails (ERROR_PARSE or ERROR_IO),
                                // which is what makes the next request for this uri skip the lookup.
                                if (errorCode == MetadataTask.ERROR_PARSE || errorCode == MetadataTask.ERROR_IO)
                                {
                                    lastBadHtml = item.uri;
                                }
                            }
                        };
                        // The task is stored before it is executed so the cancel listener of
                        // dialog 3 can reach it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    // Reached only for a live stream whose last lookup failed.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Files and assets use a listener that ignores errors.
                trackInfoItem = item;
                MetadataTask.Listener callback = new MetadataTask.Listener()
                {
                    @Override
                    public void onLoaded(TrackMetadata result)
                    {
                        showTrackInfo(item, result);
                    }

                    @Override
                    public void onError(String source, int errorCode)
                    {
                    }
                };
                // Assets are opened through the AssetManager, and the task receives a file
                // descriptor rather than a path.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    String path = item.uri;
                    AssetManager assetManager = getAssets();
                    try
                    {
                        // A lookup restored before the list has come back has no folder, so the open
                        // below fails.
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder is joined with a slash; for example folder "music" and uri
                        // "a.mp3" open "music/a.mp3". An empty folder leaves the uri as it is.
                        if ((folder != null) && (!"".equals(folder)))
                        {
                            path = folder + "/" + path;
                        }
                        task.execute(assetManager.openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup state is cleared and dialog
                        // 2 is shown with empty metadata, posted so it runs after this callback
                        // returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is treated as a file uri.
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
            }
            else
            {
                // With no item, the progress dialog is removed on the next loop pass and dialog 2
                // is marked not showing.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
     * during a lookup. Any other id, 1 included, is left to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 1:
            default:
            {
                return super.onCreateDialog(id);
            }
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll view.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            // Indeterminate because the metadata tasks report no progress.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the dialog cancels the running lookup and removes the dialog, so the
                // next showDialog(3) creates a fresh one. Without a task the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services, unregisters all receivers and forgets cached views that
     * onStart rebuilds.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A non-expandable list is built from resources on each create, so it is not saved.
        boolean loadingOrExpanding = false;
        if (playlistExpandable)
        {
            loadingOrExpanding = Audio472586_PlaylistManager.isSavingOrExpanding(this);
            if (!loadingOrExpanding)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is checked instead of serviceBound because it is set when bindService is
        // called, before the connection arrives.
        if (serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound holds the bindService result, so an unbind is also done for a bind whose
        // connection never arrived.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are dropped so their next users look them up again.
        titleView = null;
        seekBar = null;
        // The spinner is cleared on stop, and progressStarted is reset so no stale request
        // survives into the next menu.
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to write the list to Audio472586_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.action.SAVE", null, this, Audio472586_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", "Audio472586_playlist.json");
        // The list is handed over through the manager's static current playlist before the service
        // starts, and the manager reads it from there.
        Audio472586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list, accepting one no older than maxAge ms. The result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.action.LOAD", null, this, Audio472586_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", "Audio472586_playlist.json");
        // 0 and DateUtils.DAY_IN_MILLIS are the values this class passes.
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the four resource arrays, starting from an empty
     * list that carries the same key, modes and id as one built in onCreate. PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast ends the spinner shown here.
     */
    private void expandPlaylist()
    {
        // The application context is used for this service intent.
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472586_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio472586/playlist_902497_702461_472586";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty template is handed over through the static current playlist before the service
        // starts.
        Audio472586_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472586_track_files);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472586_track_titles);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472586_track_descriptions);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472586_track_types);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", "Audio472586_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown after startService; showRefreshAction only records the request when the menu does
        // not exist yet.
        showRefreshAction();
    }

    /**
     * Sets activeTint and inactiveTint and tints the playback buttons, titles and times with the
     * active colour and the shuffle and repeat indicators with the inactive one.
     */
    private void applyThemeColors(int newThemeColor)
    {

        // -1 asks for the toolbar theme's foreground colour. When the theme cannot be resolved,
        // activeTint keeps its previous value.
        if (newThemeColor == -1)
        {
            int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newThemeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, themeId));
                activeTint = newThemeColor;
            }
        }
        else
        {
            activeTint = newThemeColor;
        }
        // inactiveTint starts equal to activeTint and is dimmed only when the toolbar theme
        // resolves.
        inactiveTint = activeTint;
        int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveTint = ThemeAttrs.dimColor(ThemeAttrs.themedContext(this, themeId), activeTint);
        }
        // Each view is optional; a missing id is skipped.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon switch them to the active tint for enabled modes.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
    }


    /**
     * Applies colours taken from the toolbar swatch to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means there is no background colour, and the controls background is left unchanged.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A foregroundColor of -1 falls back to the toolbar theme inside applyThemeColors.
        applyThemeColors(foregroundColor);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers, each only
     * if not already done, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection starts runCacheTask once it arrives.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver's filter lists exactly the actions its onReceive tests for, in the default
        // category.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null)
            {
                broadcastManager.registerReceiver( audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter);
            }
        }
        // The playlist receiver must be registered before the manager's broadcast arrives, or the
        // loaded list is lost; a load started in onCreate is answered only after this point.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null)
            {
                broadcastManager.registerReceiver( playlistReceiver, filter);
            }
        }
        // Run once here so the controls are correct before any broadcast arrives.
        bindPlayerUi();
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. They are
     * enabled only while the service plays this list; otherwise they are reset to zero with the
     * no_track title.
     */
    private void bindPlayerUi()
    {
        // Looked up fresh on each call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean needToShowProgress = false;
            if ( audioService != null)
            {
                // Controls react only when the service plays this list.
                if (isPlayingCurrentPlaylist())
                {
                    seekBar.setEnabled(true);
                    boolean hasAudio = audioService.isPrepared();
                    // Duration, title and position are read only when the service has prepared
                    // audio; before that the seek bar stays at 0.
                    if (hasAudio)
                    {
                        int max = audioService.getDuration();
                        seekBar.setMax(max);
                        // The service's now-playing text replaces the title only when no title
                        // view is cached, no status is stored, or the status is the no_track
                        // placeholder, so an error message shown there is kept.
                        if ((titleView == null) || (statusText == null) ||
                                (statusText.equals(getString(R.string.no_track))))
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // -1 from the service means no position and shows 0:00.
                        int position = audioService.getCurrentPosition();
                        String currentTimeString = "0:00";
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            currentTimeString = TimeFormat.format(position);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            currentTimeString = "0:00";
                        }
                        setCurrentTimeText(currentTimeString);

                        int total = audioService.getDuration();
                        String totalTimeString = "0:00";
                        if (total != -1)
                        {
                            totalTimeString = TimeFormat.format(total);
                        }
                        setTotalTimeText(totalTimeString);
                        // Polling starts only while playing; progressRunnable keeps reposting
                        // itself from then on.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    // A new listener is set on each call; it seeks only for changes made by the
                    // user.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    // The time label follows the thumb even when the service is no
                                    // longer on this list, but the seek is sent only when it is.
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayPauseButtons(isPlaying);
                }
                else
                {
                    needToShowProgress = true;
                }
            }
            else
            {
                needToShowProgress = true;
            }
            // Reached when the service is unbound or plays another list.
            if (needToShowProgress)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only expandable playlists are refreshed. EXPANDED re-expands, SAVED reloads with a 24 h
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // Ads are refreshed only on screens with an expandable playlist.
            AdHelper.refresh();
            // The manager's stored status for this list decides whether to expand or reload.
            PlaylistStatus status = Audio472586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    /**
     * The restore itself happens in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and track state on every pause, so refreshList can scroll back to
     * it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when both the service and the playlist exist and the shown list matches the
     * service's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean ret = false;
        if (( audioService != null) && ( playlist != null))
        {
            // The match is done on the screen's list, passing the service's list, which may be
            // null.
            ret = playlist.matches(audioService.getPlaylist());
        }
        return ret;
    }

    /**
     * Before Android M no runtime check is made and this returns true; from M on it reflects the
     * system write-settings grant.
     */
    private boolean canWriteSettings()
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Returns false only on a device that reports PHONE_TYPE_NONE; with no telephony service it
     * returns true.
     */
    private boolean canSetRingtone()
    {
        boolean ret = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeName(int type)
    {
        int resID = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    /**
     * On return from the write-settings screen, a pending tone request is retried once the grant
     * is present; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CHECK_SETTINGS)
        {
            if (canWriteSettings())
            {
                // The retry goes on to the storage permission check.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    requestPermissionFor(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions are ignored; every other position starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu of one row. Each entry's group id names the action, and its item id
     * holds the row position that onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    // The track info entry is added only when the row has an item.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is shown only on devices that canSetRingtone accepts.
                if (ringtoneEnabled)
                {
                    if (canSetRingtone())
                    {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // The last argument tells addCacheAndPlayerItems whether this row is the track the
                // service is playing from this list.
                addCacheAndPlayerItems(contextMenu, position, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleOptions = shuffleMenu.getSubMenu();
            if (shuffleOptions != null)
            {
                Playlist.PlaybackOrder mode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int id = mode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffle = shuffleOptions.findItem(id);
                if ( selectedShuffle != null)
                {
                    selectedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatOptions = repeatMenu.getSubMenu();
            if (repeatOptions != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF and any other value check the repeat-off entry.
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                }
                MenuItem selectedRepeat = repeatOptions.findItem(id);
                if ( selectedRepeat != null)
                {
                    selectedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the context menu action named by the group id on the row whose position is the item id;
     * group ids not handled here go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 carries no position and goes to the base class.
        if( index != -1)
        {
            switch (item.getGroupId())
            {
                // The tone entries ask for the write-settings grant first when it is missing, then
                // for storage permission through requestPermissionFor.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionFor(PERMISSION_TYPE_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, index);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionFor(PERMISSION_TYPE_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, index);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionFor(PERMISSION_TYPE_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, index);
                        }
                    }
                }
                break;
                // The share text is built from the selected row; a missing row or playlist shows
                // an error toast instead.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String text = describeTrack(selectedItem);
                                // describeTrack wraps its result in the listening_to string; the
                                // app title fallback applies only when that result is empty.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog reads it to
                // start the lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.source.isLive();
                            // The item is set on every selection, so a second request replaces the
                            // first.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Downloads the track and has the service play it when the download finishes. Only
                // cacheable tracks that are not live streams qualify.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            // Each pending intent takes its own request code from
                            // PendingIntentIds, so the play and load intents do not replace each
                            // other.
                            int requestCode = PendingIntentIds.next();
                            Playlist trackPlaylist = playlist;
                            String title = selectedItem.title;
                            Context context = this;
                            Intent playIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY", null, context, AudioService.class);
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null)
                            {
                                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX", Audio472586_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio472586_PlaylistManager.createLoadIntent(context, "Audio472586_playlist.json");
                            // The load intent lets the service load the saved playlist itself
                            // before it plays the track.
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, PendingIntentIds.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is started directly;
                                // otherwise a DOWNLOAD intent with the same uri and auto-play
                                // intent goes to the cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Context appContext = getApplicationContext();
                                    Intent serviceIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                    serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Queues the download without playing it, either through the bound service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent service = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedItem.uri);
                                service.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                }
                break;
                // Cancelling works only while the cache service is bound; otherwise the choice
                // does nothing.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                }
                break;
                // Both of these groups play the chosen row.
                case 14:
                case 15:
                {
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause is sent only when the chosen row is the current track of the list the
                // service is playing; any other row is ignored.
                case 16:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaying = false;
                            // The service's list must match the shown list before the row index
                            // means anything to it.
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(index))
                                {
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying)
                            {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Stop follows the same rule as pause, using the service's stop action.
                case 17:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaying = false;
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(index))
                                {
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying)
                            {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Resets the saved progress of the row to 0. When the row is the service's current
                // track, playback also seeks to 0.
                case 18:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean updated = false;
                            boolean isSamePlaylist = false;
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(index))
                                {
                                    isSamePlaylist = true;
                                }
                            }
                            // isSamePlaylist is true only when the row is also the current index.
                            if (isSamePlaylist)
                            {
                                audioService.startIndex = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    String uri = playlist.getUri(index);
                                    audioCacheService.setProgress(uri, 0);
                                }
                                updated = true;
                            }
                            else
                            {
                                // For any other row only the cache entry's progress is reset, and
                                // only while the cache service is bound.
                                if (audioCacheService != null)
                                {
                                    String uri = playlist.getUri(index);
                                    audioCacheService.setProgress(uri, 0);
                                    updated = true;
                                }
                            }
                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
                // Deletes the downloaded file, directly through the bound cache service or with a
                // DELETE intent when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Group ids not listed here are left to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Also reached for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Selects trackNumber on the shown list and asks the service to play it from that list.
     * Nothing is sent when the adapter has no item at that position or the service is not bound.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
        {
            // The index is set before the adapter lookup, so the list's current track changes even
            // when nothing is played.
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item, not the playlist's, decides whether the position is real.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                // The service takes the shown list, with startIndex 0, before the play intent with
                // TRACK_INDEX is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", trackNumber);
                startService(intent);
                // The title view is dropped so the next title update looks it up again.
                titleView = null;
                // Binding again with the play intent happens only when the earlier connection has
                // not arrived.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    bindPlayerUi();
                }
            }
        }
    }

    /**
     * Stops the blinker only when the time label exists, and leaves the label visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the pending tone request, then either asks for storage permission or, when it is
     * already granted, sets the tone at once and clears the pending request.
     */
    private void requestPermissionFor(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // Without the storage grant, the tone is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform suggests a rationale, it is shown first, and only the OK button
            // goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionType is used as the request code, as in the
                                // direct request below.
                                ActivityCompat.requestPermissions(Audio472586.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(description, clickListener, cancelListener);
            }
            else
            {
                // The request code is the PERMISSION_TYPE_* value, for example 2 for a
                // notification sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else
        {
            // Any other permission type sets nothing but still clears the pending request.
            switch (permissionType)
            {
                case PERMISSION_TYPE_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case PERMISSION_TYPE_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case PERMISSION_TYPE_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending tone request and explains why the write-settings grant is needed; OK
     * opens the system screen, Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The result returns to onActivityResult under REQUEST_CHECK_SETTINGS,
                        // which retries the request when the grant is present.
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        request.setData(Uri.parse("package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
                        startActivityForResult(request, REQUEST_CHECK_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(description, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons; the which argument tells them apart.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the requested tone when the first result is granted; the pending request is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_TYPE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_TYPE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_TYPE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Also cleared for request codes left to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands the track to SetRingtoneService as the given tone type once the checks pass: external
     * storage mounted, a valid row, not a live stream, and for ringtones a phone-capable device.
     * Each failed check shows a toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts; read-only media is refused.
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageMounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which shows the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams cannot be set as a tone of any type.
                    if (item.source.isLive())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean disabled = false;
                        // On devices without phone capability only ringtones are refused;
                        // notification and alarm sounds continue.
                        if (!canSetRingtone())
                        {
                            switch (ringtoneType)
                            {
                                case RingtoneManager.TYPE_RINGTONE:
                                {
                                    disabled = true;
                                }
                                break;
                                default:
                                {
                                    disabled = false;
                                }
                                break;
                            }
                        }
                        if (disabled)
                        {
                            String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The playlist's folder travels with the item, so the service can
                            // locate asset tracks as the metadata lookup does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters find their view once and then reuse it; a missing view makes them do
     * nothing.
     */
    private void setCurrentTimeText(String currentText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentText);
        }
    }

    private void setTotalTimeText(String totalText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons see the latest
     * text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Shows the pause button only when isPlaying is true and the service plays this list;
     * otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A true argument is overridden when the service plays another list.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if( playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null)
        {
            if( isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null)
        {
            if( isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Handles the music control buttons. Play, pause and stop need the bound service; previous and
     * next move within the service's list while it plays this one, and otherwise only within the
     * shown list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();
        // Play first gives the service the shown list, then starts the list's current index; with
        // no list the index is 0.
        if (viewId == R.id.play)
        {
            if ( audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can return -1, which is passed on to the service as TRACK_INDEX.
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if ( audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if ( audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // isPlayingCurrentPlaylist implies the service is bound, so audioService can be used
            // below.
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // When the service is not on this list, only the shown list's current row moves
                // and the list is redrawn; no playback starts.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
            Playlist.PlaybackOrder oldMode = getShuffleMode();
            if (oldMode == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            String message = null;
            switch (mode)
            {
                case OFF:
                {
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                }
                break;
                case ONE_TRACK:
                {
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                }
                break;
                case ALL_TRACKS:
                {
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a share line from the title, with album, artist and year in brackets where present.
     * For example title "Song", album "Live" and artist "Band" give "Song (Live, Band)". Remote
     * items add their uri, and a missing title falls back to the uri alone.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String trackName = item.title;
            String trackURI = item.uri;
            // An empty title skips the brackets entirely, even when album or artist is set.
            if ((trackName != null) && (trackName.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean canShowAlbum = album != null && album.length() > 0;
                boolean canShowArtist = artist != null && artist.length() > 0;
                boolean canShowYear = year != null && year.length() > 0;
                String fullName = trackName;
                // Items are joined with ", ", so with only artist "Band" and year "Y" the brackets
                // read "(Band, Y)".
                if ((canShowAlbum) || (canShowArtist) || (canShowYear))
                {
                    fullName = fullName + " (";
                    if (canShowAlbum)
                    {
                        fullName = fullName + album;
                        if (canShowArtist)
                        {
                            fullName = fullName + ", " + artist;
                        }
                        if (canShowYear)
                        {
                            fullName = fullName + ", " + year;
                        }
                    }
                    else if (canShowArtist)
                    {
                        fullName = fullName + artist;
                        if (canShowYear)
                        {
                            fullName = fullName + ", " + year;
                        }
                    }
                    else if (canShowYear)
                    {
                        fullName = fullName + year;
                    }
                    fullName = fullName + ")";
                }
                trackDescription = fullName;
                // The uri is appended only to titled remote items; untitled ones already show the
                // uri alone.
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            }
            else if ((trackURI != null) && (trackURI.length() > 0))
            {
                trackDescription = item.uri;
            }
        }
        // The result is always formatted through listening_to, even when the description is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Checks the cache entries against the files and the player. It runs for each new list, and
     * again once the cache service connects, since the task does nothing without it.
     */
    private void runCacheTask()
    {
        // A cancelled task stops at its next isCancelled check, and its result is dropped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll, rechecks the cache
     * entries and, when asked, starts the auto-play track or track 0.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created on the first call and reused afterwards with the new list.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472586);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position savePlaybackState stored, or 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Each new list is rechecked against the cache.
        runCacheTask();
        if ( playlist != null)
        {
            if ( audioService != null)
            {
                // Auto-play runs only when the service is stopped, or paused on a list other than
                // this one; otherwise the service's playback is left alone. The request is
                // consumed either way.
                if ( autoPlayTrack >= 0)
                {
                    boolean isSameTrack = playlist.matches(audioService.getPlaylist());
                    // For example, a service paused on this same list is not restarted.
                    if (( audioService.isStopped()) || (( audioService.isPaused() && !isSameTrack)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if ( refreshPending)
                {
                    // The same rule applies to a pending restart from track 0.
                    boolean isSameTrack = playlist.matches(audioService.getPlaylist());
                    if (( audioService.isStopped()) || (( audioService.isPaused() && !isSameTrack)))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With nothing to start, the flags stay as they are.
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Called from the metadata callbacks with the looked-up item. It clears the lookup state, then
     * on the main thread closes the progress dialog, stores the dialog fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        // The fields are written inside the posted runnable, so dialog 2 reads them on the same
        // thread that filled them.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String title = "";
                    String description = "";
                    // Stream figures are shown for live streams; files show their tags below.
                    if (metadata != null && metadata != TrackMetadata.empty() && item.source.isLive())
                    {
                        // For live streams the title shows the item title and the stream
                        // description, and the stream figures become a separate block of lines.
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0)
                        {
                            title = item.title + lineBreak + lineBreak + metadata.getDescription();
                        }
                        else
                        {
                            title = item.title;
                        }
                        StringBuilder s = new StringBuilder();
                        // A nonzero online value shows the online status string.
                        s.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        s.append(lineBreak);
                        s.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        s.append(lineBreak);
                        s.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        s.append(lineBreak);
                        s.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        s.append(lineBreak);
                        s.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        description = s.toString();
                    }
                    else
                    {
                        title = item.title;
                    }
                    // These fields are what onPrepareDialog shows and onSaveInstanceState saves;
                    // the scroll is reset for a new dialog.
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last failed stream; false for null.
     */
    private boolean hasNewHtml(String htmlUri)
    {
        boolean ret = false;
        if (htmlUri != null)
        {
            ret = !htmlUri.equals(lastBadHtml);
        }
        return ret;
    }
    /**
     * Turns the refresh item into a spinner, or records the request in progressStarted when the
     * item does not exist yet.
     */
    private void showRefreshAction()
    {
        if( refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any recorded request.
     */
    private void hideRefreshAction()
    {
        if( refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStarted = false;
    }

    /**
     * Named shared preferences holding the shuffle and repeat modes, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf either returns a constant or throws, so the fallbacks below are reached only
            // when getPrefs returns null.
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if ( mode == null)
        {
            if ( playlist != null)
            {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaybackOrder();
            }
            else
            {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored, with the same fallback order as
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( mode == null)
        {
            if ( playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the order to the shown list and the service's list, updates the icon, stores the
     * choice and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from the shown list, so a
        // shared list is not shuffled twice.
        if (currentPlaylist != null)
        {
            currentPlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
            {
                boolean isSameAsUI = false;
                if (playlist != null)
                {
                    isSameAsUI = currentPlaylist.hasSameOrder(playlist);
                }
                if (!isSameAsUI)
                {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored as the constant's name, which getShuffleMode reads back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode goes to the service and the shown list and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Redraws the shuffle indicator: SEQUENTIAL and unknown modes get the shuffle drawable with
     * the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode)
    {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            int displayTint = 0;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    displayTint = inactiveTint;
                }
                break;
                // SHUFFLE keeps the current drawable and only changes the tint to active.
                case SHUFFLE:
                {
                    displayTint = activeTint;
                }
                break;
                default:
                {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    displayTint = inactiveTint;
                }
                break;
            }
            shuffleImage.setColorFilter(displayTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the repeat indicator: ONE_TRACK uses the repeat-one drawable, the other modes the
     * plain repeat drawable. Only OFF and unknown modes get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int displayTint = 0;
            switch (mode)
            {
                case OFF:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    displayTint = inactiveTint;
                }
                break;
                case ONE_TRACK:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    displayTint = activeTint;
                }
                break;
                case ALL_TRACKS:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    displayTint = activeTint;
                }
                break;
                default:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    displayTint = inactiveTint;
                }
                break;
            }
            repeatImage.setColorFilter(displayTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores empty text and reuses one toast created on first use.
     */
    private void showToast(String text)
    {
        if( (text == null) || (text.length() <= 0))
        {
            return;
        }
        if( toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if( toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

}
