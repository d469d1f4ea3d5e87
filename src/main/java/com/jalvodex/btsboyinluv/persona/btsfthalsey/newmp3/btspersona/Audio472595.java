/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, manages downloads
 * through a bound AudioCacheService, and mirrors their state in a control strip and a
 * RecyclerView. The playlist is either built at once from resource arrays or loaded and expanded
 * in the background by Audio472595_PlaylistManager. Results and player events come back as local
 * broadcasts to the inner receivers, which replace the shared playlist field and redraw the
 * controls. Shuffle and repeat choices persist in shared preferences. onCreate builds views and
 * starts loading, onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them again.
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

public class Audio472595 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity
     * together with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Each of these flags gates one context-menu entry twice: when onCreateContextMenu adds it and
     * again when onContextItemSelected handles it. shareMenuVisible instead decides in
     * onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Set by onToolbarSwatchReady only when the swatch reports a real background, and then painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppInfo; the share actions use it to build the
     * fallback "listening to" text from the app title.
     */
    int appTitleRes = -1;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * onPrepareDialog reapplies it with a posted scrollTo, and every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    // Store the complete text instead of just Views so we can restore it when rotating the display.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    // The item we're trying to get more info on from the dialog, if any.
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata lookup behind progress dialog 3. It is cancelled when that dialog is cancelled
     * or the activity is destroyed, and set back to null once a result has been shown.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Holds the last live-stream uri whose lookup ended with ERROR_PARSE or ERROR_IO. isNewHtml
     * compares against it, so asking again for that same stream skips the network task and opens
     * the dialog with empty metadata. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager to expand them. It picks the loading
     * path in onCreate and decides whether onRestart reloads and onStop saves the list; it is kept
     * across rotation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * startProgressWhenReady remembers a spinner request made before the refresh menu item
     * existed. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at
     * all.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    // Track index to start playing automatically, taken from the launching intent.
    private int autoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    private String statusText; // just in case the view isn't ready yet

    /**
     * Rotation of the default display at creation time, or -1 when no display object is returned.
     */
    private int displayRotation = -1;

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a load or an
     * expansion, and by the service's own instance in onServiceConnected when the two match. It
     * can stay null until a load finishes, so nearly every use checks for null first.
     */
    private Playlist playlist;

    /**
     * Removing the action view brings back the plain refresh icon. Clearing startProgressWhenReady
     * keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is only recorded;
     * onCreateOptionsMenu replays it once it has found the item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The view is looked up lazily and cached. onStop clears trackTitleView and seekBar, not
     * these, so they stay cached. When the layout has no such view, the text is dropped without
     * error.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is kept in the field even when the view cannot be found, because it is saved in the
     * instance state and compared against the no_track string by refreshPlayerUi and the
     * receivers.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * With a preferences object, the stored name (OFF when none is stored) is parsed with valueOf,
     * which throws IllegalArgumentException for a name that is not a RepeatMode constant. The
     * fallback chain below runs only when getAppPrefs returns null: first the playlist's mode,
     * then the service's, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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
     * Same scheme as getSavedRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as both the
     * stored default and the last fallback.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String orderString = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(orderString);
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
     * A named preferences file, unlike the per-activity getPreferences used for scroll and player
     * state, so the shuffle and repeat choices are read back the same way by every instance of
     * this screen.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Nothing is saved until the layout manager exists. The first fully visible row is stored for
     * refreshPlaylistView to scroll back to; RecyclerView.NO_POSITION, for example on an empty
     * list, becomes 0. Player state and current index are added only when a playlist exists.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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

    /**
     * Connected either by the bind in onStart or by the bind that playTrack makes when no
     * connection exists yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the result is still checked
            // for null before it is used below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // update the UI
            refreshPlayerUi();
            // When the service is paused on this same list, the blinking current-time label is
            // resumed, just as the Paused broadcast would start it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Get the current playlist and make sure we're using the right one.
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches this one is adopted, so the activity, its
                // adapter and the service all share one object, and later edits such as a shuffle
                // affect what the service plays. Otherwise this activity's list is handed to the
                // service. In both cases startIndex is 0 and setPlayWhenReady(false) keeps the
                // service from starting by itself.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    // Set the pending playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                // An AutoPlayTrack index from the launching intent takes priority over
                // startPlaybackPending. Both are cleared so playback starts once; for example,
                // AutoPlayTrack 3 plays row 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, not from the service, so they
            // show what the user last chose.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, mergeAndDelete is called with the shared name "audio_cache.dat" and
     * selectFile with this activity's own cache file, before the sync task runs, so the task reads
     * the entries of the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio472595_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference itself is cleared in onStop; here only the bound flag and
            // cachedItem are reset.
            cacheBound = false;
            cachedItem = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reset to false in onCreate. When true, refreshPlaylistView or onServiceConnected starts
     * track 0 once both a playlist and the service are available, then clears it.
     */
    private boolean startPlaybackPending;
    private MenuItem refreshMenuItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoredDialog = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472595_activity_title);

        // Passing NO_ID to setInflatedId makes the inflated root keep the id from its own layout
        // instead of taking the stub's. If inflation yields no view, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // This activity is the click listener for every control; onClick dispatches by view id. A
        // control missing from the layout is skipped.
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

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // skips re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app title as not yet resolved.
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getDefaultTitleRes(this);
        }

        // restoredDialog becomes true when the info dialog was open or a lookup was still pending,
        // and it changes the load age passed below. The trackInfo fields come back so
        // onPrepareDialog can refill dialog 2 after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredDialog = true;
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
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when the extra is absent, which means no automatic playback.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the result reaches PlaylistManagerReceiver once onStart registers it.
        // Only a fresh launch recomputes expandability in that case; a restored one keeps the
        // saved flag.
        if (! Audio472595_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472595_track_types, R.array.Audio472595_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track-info dialog is shown or being restored, the max age passed is 0
                // instead.
                loadPlaylistWithMaxAge(! showingTrackInfo && !restoredDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Every build here and in expandPlaylist sets the same key and the same id (this
                // class's name), so the lists built by either path carry identical identifiers.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio472595/playlist_902497_702461_472595";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio472595_track_files,
                        R.array.Audio472595_track_titles,
                        R.array.Audio472595_track_descriptions,
                        R.array.Audio472595_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playbackOrder = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // No saved state means the flags were never restored, so they are computed here from
            // the track arrays. The spinner is restarted only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio472595_track_types, R.array.Audio472595_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio472595_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation index is recorded; a missing display leaves the field at -1.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive colors from the toolbar theme; onToolbarSwatchReady
        // may later call it again with the swatch's foreground color.
        applyThemeColor(-1);
    }

    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * The type and index are stored first, because both the rationale dialog and the system
     * request answer asynchronously. The type (1 ringtone, 2 notification, 3 alarm) doubles as the
     * permission request code, so onRequestPermissionsResult can tell which kind of sound to set;
     * an alarm request, for example, comes back as code 3 and is applied as TYPE_ALARM.
     */
    private void applySoundWithPermission(int type, int index) {
        this.pendingSoundType = type;
        this.pendingTrackIndex = index;
        // Do we need to request permission?
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user confirms first. OK starts the request
            // with the stored type as request code; Cancel, any other button and dismissal clear
            // both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first, then request the permission if they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissionNames;
                                permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                ActivityCompat.requestPermissions(Audio472595.this, permissionNames,
                                        pendingSoundType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                String[] permissionNames;
                permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionNames,
                        type);
            }
        } else {
            // Go ahead and set the sound
            switch (type) {
                // The permission is already granted, so the sound is set at once; a type outside 1
                // to 3 sets nothing. The pending values are cleared because no callback will
                // follow.
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * The values are stored so onActivityResult can resume after the system settings screen
     * returns under request code ACTION_MANAGE_WRITE_SETTINGS; declining or dismissing the prompt
     * clears them.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: uri opens the write-settings screen for this app directly
                        // instead of the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE id; back or a touch outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 means nothing is pending. The values survive the trip through the permission dialogs
     * within this instance but are not written to the saved instance state.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service for ringtones. Each failure shows a long toast and stops. On
     * success the item, its folder and the RingtoneManager type go to SetRingtoneService, which
     * does the actual work.
     */
    private void setTrackAs(int index, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types used in
                        // this class and throws for any other value.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                    setRingtoneService.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneService.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneService.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneService);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service is present and plays a list that matches this one. Most UI
     * updates check it, so playback started from a different list does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the caller reports playing
     * and the service is on this list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up each time because onStop clears it. When the service plays this
     * list, the bar gets the duration as its maximum, the current position, both time labels and,
     * if empty or no_track, the now-playing status; while playing, the one-second updater is
     * started. Otherwise everything resets to 0:00 with the no_track status and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced only when there is none yet or it still shows
                    // no_track, so text set earlier by broadcasts, such as an error message,
                    // stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00 and the bar is set to 0.
                    int position = audioService.getCurrentPosition();
                    String formatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        formatted = TimeFormat.format(duration);
                    } else {
                        formatted = "0:00";
                    }
                    setTotalTime(formatted);
                    // The updater runs one second later and re-posts itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set anew on each refresh. Only user drags seek, and only while
                // the service plays this list; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormat.format(progress);
                            setCurrentTime(formatted);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is absent or on another list: the bar is disabled and all labels
                // reset, and the list is redrawn so no row still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Re-posts itself every second while the service reports playing. The loop ends when playback
     * stops or when the service or seek bar is gone; onStop clears seekBar, which ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request
     * starts, since the manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.SAVE",
                null, this, Audio472595_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                "Audio472595_playlist.json");
        Audio472595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist. onCreate passes DateUtils.DAY_IN_MILLIS for a
     * normal start and 0 while the info dialog is shown or being restored; onRestart passes the
     * day limit.
     */
    private void loadPlaylistWithMaxAge(long expireTimeMilliSecs) {
        Intent loadIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.LOAD",
                null, this, Audio472595_PlaylistManager.class);
        loadIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                "Audio472595_playlist.json");
        loadIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireTimeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Re-read in onStart from PodcastPreferences; starts as STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast object is reused, so quick taps on the indicators replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both start with the same color and are replaced by applyThemeColor, which derives
     * inactiveColor by dimming activeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * SHUFFLE tints the current icon with the active color; SEQUENTIAL and any other value reset
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The order is set on this activity's playlist and on the service's, and both are shuffled for
     * SHUFFLE. The service's list is reshuffled only when it does not already have the same order
     * as this one, which also covers the case where both fields point to one shared object. The
     * choice is saved under PLAYLIST_MODE; a toast appears only for non-empty text, and the menu
     * passes null.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String text) {
        Playlist playbackList = null;
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // With no service, or a service holding no playlist, only the local list changes.
        playbackList = audioService != null ? audioService.getPlaylist() : null;
        if (playbackList != null) {
            playbackList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean rebuild = playlist != null ? !playbackList.hasSameOrder(playlist) : true;
                if (rebuild) {
                    playbackList.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        // Save the playback order.
        SharedPreferences preferences = getAppPrefs();
        // commit writes synchronously, so getSavedShuffleMode sees the new value straight after
        // this call.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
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
     * OFF uses the repeat icon in the inactive color, ALL_TRACKS the repeat icon in the active
     * color, and ONE_TRACK the repeat-one icon in the active color; any other value is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the playlist, whichever exist, then to the indicator and to
     * the REPEAT_MODE preference, so getSavedRepeatMode and the menu check marks follow it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private CacheConnectionState cachedItem;

    /**
     * A color of -1 means the foreground color is taken from the toolbar theme; if the theme
     * attribute resolves to 0, activeColor keeps its previous value. inactiveColor is a dimmed
     * activeColor when that theme exists and equals it otherwise. Transport controls and labels
     * get the active color; shuffle and repeat start inactive until their indicator updates retint
     * them.
     */
    private void applyThemeColor(int color) {
        int resolvedColor = color;
        if (resolvedColor == -1) {
            int attr = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attr != 0) {
                resolvedColor = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, attr));
                activeColor = resolvedColor;
            }
        } else {
            activeColor = resolvedColor;
        }

        // Reset to activeColor first, so without a toolbar theme both colors are equal.
        inactiveColor = activeColor;
        int attr = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeAttrs.dimColor(ThemeAttrs.themedContext(this, attr), activeColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Blinking can leave the label invisible, so stopping also makes it visible again. Nothing
     * happens before the label has been looked up and cached.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped by stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    /**
     * The current index is set on the playlist first. Playback only starts when the adapter has an
     * item at that row and the service is present: the playlist goes to the service, then the play
     * action with the track index is started. trackTitleView is cleared so the next status update
     * looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            // The intent targets the service's own class and play action, so it works with
            // whatever AudioService instance is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent makes
            // onServiceConnected refresh the UI; otherwise the refresh happens now.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created on the thread that builds the activity, the main thread, so the Runnables posted
     * from task callbacks touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position, which onContextItemSelected reads back.
     * onContextItemSelected also handles groups 11 to 19, which this method does not add itself.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, so devices without telephony do not
            // offer it.
            if (ringtoneEnabled && hasPhoneService()) {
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
            // The final argument tells addCacheAndPlayerItems whether this row is the track the
            // service is currently playing from this list.
            addCacheAndPlayerItems(menu, position, selectedItem, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3.
     */
    private final static int ACTION_MANAGE_WRITE_SETTINGS = 50;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu; -1 means the item came from
        // elsewhere and goes to the base class.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // For ringtone, notification and alarm, the write-settings grant is checked first; only
        // once it is held does applySoundWithPermission handle the storage permission.
        int requestType = menuItem.getGroupId();
        switch (requestType) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // The share text is built from the item; if it came out empty, the app title is used
            // instead.
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String messageText = buildTrackDescription(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getTitle(this, appTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // The item is stored and progress dialog 3 is shown; onPrepareDialog for id 3 then
            // starts the lookup.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download, then play: the PendingIntent starts AudioService on this track once the
            // cache finishes, carrying the playlist id, the manager's action prefix, the title and
            // a nested PendingIntent that loads the saved playlist file. Live and non-cacheable
            // items are skipped.
            case 11: // download to the cache, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from
                        // PendingIntentIds.next(), so the outer and nested ones are kept as
                        // separate entries rather than matched with each other.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        Intent selectIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY", null, this, AudioService.class);
                        selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
                        selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX", Audio472595_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE", trackTitle);
                        }
                        // The load intent lets the receiving service rebuild this playlist from
                        // Audio472595_playlist.json even when this activity is gone.
                        Intent playlistLoadIntent = Audio472595_PlaylistManager.createLoadIntent(this,
                                "Audio472595_playlist.json");
                        selectIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, selectIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD request
                        // with the uri, autoplay flag and PendingIntent starts the service through
                        // the application context.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same checks as case 11, but the download is queued without autoplay.
            case 12: // download to the cache
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedTrack.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedTrack.uri);
                        cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice is consumed with no
            // effect.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups start playback of the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // For the current track the player seeks to 0 and the cached progress is reset; for
            // any other row only the stored progress is reset, and only with a bound cache
            // service. The list is redrawn if either happened.
            case 18: // replay from the start
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes directly through a bound cache service, or else sends a DELETE request with
            // the uri.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Metadata present beside the title goes in parentheses: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri appended.
     * Without a title the uri alone is used, and without both the description stays empty. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackMetadata;
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean canAppendMetadata = hasArtist || hasAlbum || hasYear;
                if (canAppendMetadata) {
                    trackMetadata = title + " (";
                    if (hasArtist) {
                        trackMetadata += artist;
                        if (hasAlbum) {
                            trackMetadata += ", " + album;
                        }
                        if (hasYear) {
                            trackMetadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackMetadata += album;
                        if (hasYear) {
                            trackMetadata += ", " + year;
                        }
                    } else if (hasYear) {
                        trackMetadata += year;
                    }
                    title = trackMetadata + ")";
                }
                // Remote items carry their uri so a shared message points to where the track can
                // be found.
                if (item.isRemote()) {
                    String trackDetails = title;
                    if (title.length() > 0) {
                        trackDetails = title + " ";
                    }
                    title = trackDetails + item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The scroll position and player state are written on every pause so refreshPlaylistView can
     * restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * An empty playlist shell with the same key, id and saved modes is handed to the manager, then
     * EXPAND is started with the four resource array ids, the file name and SAVE_AFTER_EXPANDING.
     * The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status does.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472595_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio472595/playlist_902497_702461_472595";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        // Set before startService because the manager reads the shell from this static holder.
        Audio472595_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472595_track_files);
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472595_track_titles);
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472595_track_descriptions);
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472595_track_types);
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME", "Audio472595_playlist.json");
        expandIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Checks the cache entries against the files and the player. It runs for each new list, and
     * again once the cache service connects, since the task does nothing without it.
     */
    private void runCacheTask() {
        // A running sync is cancelled with interruption before a new one starts, so two tasks
        // never update the same entries at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * The adapter is created once and later only given the new list. The saved scroll row is
     * restored, the cache sync is rerun, and then any pending playback is started. A pending start
     * waits unless the service is active, or is paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472595));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row that savePlaybackState stored, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }
        runCacheTask();
        // autoPlayTrack is cleared even when playback did not start, while startPlaybackPending is
        // cleared only after a pending check ran; the bare return leaves it unchanged when nothing
        // was pending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackPending = false;
        }
    }

    // ************************************************************************
    // TRACK INFO DIALOGS
    // ************************************************************************
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 the progress indicator. Dialog 2 is
     * created once and refilled in onPrepareDialog; dialog 3 is removed with removeDialog after
     * each lookup, so it is created afresh every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog stops the task and drops the pending item, so a late
            // result has nothing to show.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is reset when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * False for null and for the uri recorded in lastBadHtml, so a stream whose last lookup failed
     * to parse or load is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields. A missing title shows
     * track_has_no_title; each other section hides its heading, divider and text when its field is
     * null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // show track info
                // Nothing is filled when the dialog is not flagged as showing or its view has not
                // been inflated.
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoView != null) {
                    String prompt = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    infoView.setText(prompt);
                }

                // Artist, album, year, source and description follow the same pattern: visible
                // with text when non-empty, all three views gone otherwise.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View releaseHeader = trackInfoView.findViewById(R.id.year_heading);
                View releaseDivider = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (releaseHeader != null) {
                        releaseHeader.setVisibility(View.VISIBLE);
                    }
                    if (releaseDivider != null) {
                        releaseDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (releaseHeader != null) {
                        releaseHeader.setVisibility(View.GONE);
                    }
                    if (releaseDivider != null) {
                        releaseDivider.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                View sourceHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sourceDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sourceHeader != null) {
                        sourceHeader.setVisibility(View.VISIBLE);
                    }
                    if (sourceDivider != null) {
                        sourceDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sourceHeader != null) {
                        sourceHeader.setVisibility(View.GONE);
                    }
                    if (sourceDivider != null) {
                        sourceDivider.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descDivider = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.VISIBLE);
                    }
                    if (descDivider != null) {
                        descDivider.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.GONE);
                    }
                    if (descDivider != null) {
                        descDivider.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // load the track info while the progress dialog shows
                // Case 3 starts the lookup for the pending item. Live streams use
                // StreamMetadataTask unless the uri last failed; assets are read from the app's
                // assets; other items use FileMetadataTask.
                final AudioItem selectedItem = pendingTrackInfoItem;
                if (selectedItem != null) {
                    // A live stream whose uri last failed goes straight to showTrackInfo with
                    // empty metadata, so the dialog still opens.
                    if (selectedItem.source.isLive()) {
                        if (isNewHtml(selectedItem.uri)) {
                            pendingTrackInfoItem = selectedItem;
                            // Success is passed to showTrackInfo. On ERROR_PARSE or ERROR_IO the
                            // source is recorded in lastBadHtml, which stops the next lookup of
                            // that stream from running the task.
                            MetadataTask.Listener streamResponse = new MetadataTask.Listener() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    showTrackInfo(selectedItem, metadata);
                                }

                                @Override
                                public final void onError(String source, int errorCode) {
                                    // Only ERROR_PARSE and ERROR_IO keep the source. Any other error
                                    // code is dropped without a trace.
                                    if (errorCode == MetadataTask.ERROR_PARSE || errorCode == MetadataTask.ERROR_IO) {
                                        lastBadHtml = source;
                                    }
                                }
                            };
                            StreamMetadataTask streamInfoTask = new StreamMetadataTask(streamResponse);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(selectedItem.uri);
                            return;
                        }
                        showTrackInfo(selectedItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = selectedItem;
                    // The result arrives in a callback, so the task and pending item are cleared
                    // at once and the dialog work is posted to the main-thread handler.
                    MetadataTask.Listener fileResponse = new MetadataTask.Listener() {
                        @Override
                        public void onError(String source, int errorCode) {
                        }

                        @Override
                        public void onLoaded(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The metadata title wins when non-empty; otherwise the
                                        // item's title is kept. Missing metadata leaves artist,
                                        // album and year empty, and the description always comes
                                        // from the item.
                                        if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        } else {
                                            trackInfoTitle = selectedItem.title;
                                        }
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // The asset path is the playlist folder plus the file name: folder "music"
                    // with "a.mp3" gives "music/a.mp3", and a null or empty folder gives just
                    // "a.mp3".
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileResponse);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String fileName = selectedItem.uri;
                            // A lookup restored before the list has come back has no folder, so the open
                            // below fails.
                            String folder = playlist != null ? playlist.folder : null;
                            // openFd throws IOException for a missing asset; the catch below still
                            // shows the dialog with empty metadata.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetMetadataTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The info dialog still opens, with the title and description only.
                                        showTrackInfo(selectedItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any other item is read by uri through FileMetadataTask, sharing the file
                    // listener used for assets.
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(fileResponse);
                    trackInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(selectedItem.uri);
                } else {
                    // With no pending item, the progress dialog is dismissed and a toast says so.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio472595.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The task and pending item are cleared at once; the dialog work is posted to the main-thread
     * handler, which removes the progress dialog before showing dialog 2.
     */
    private void showTrackInfo(AudioItem pendingItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    // Metadata is compared by reference with TrackMetadata.empty(). Such metadata
                    // shows only the item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        description = "";
                        trackInfoTitle = pendingItem.title;
                    } else {
                        // Live-stream metadata goes into the source section as separate lines:
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate. The stream's own description is appended to the title after
                        // a blank line.
                        String eol = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = pendingItem.title + eol + eol + metadata.getDescription();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }
                        // Any non-zero online value counts as online.
                        description = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        description += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The running lookup is cancelled and the service reference dropped, so no callback or update
     * uses this activity after it is destroyed; the blink timer is stopped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // OPTIONS MENUS

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The refresh item is stored so startRefreshSpinner can attach the progress view to it; a
     * spinner requested earlier is replayed here. Without needRefreshAction the item is removed
     * and the field cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem doShare = menu.findItem(R.id.share);
            if (doShare != null) {
                doShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (doShare != null) {
                    doShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    doShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Playlists that cannot be expanded have nothing to refresh, so the action is not shown.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each handled entry sets actionHandled; entries that leave it false, including both shuffle
     * choices, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean actionHandled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                actionHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    actionHandled = true;
                }
                break;
            // A prepared service supplies the now-playing text, plus the uri when the current item
            // is remote. Otherwise the playlist's current item is described with
            // buildTrackDescription. An empty result falls back to the app title.
            case R.id.share:
                Intent sendIntent;

                String shareActionText = "";
                if (audioService != null && audioService.isPrepared()) {
                    AudioItem audioItem = null;
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareActionText = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareActionText.length() > 0) {
                            shareActionText += " ";
                        }
                        shareActionText += audioItem.uri;
                    }
                } else {
                    // getCurrentIndex returns -1 when no track is selected, and then nothing is
                    // described.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareActionText = buildTrackDescription(audioItem);
                    }
                }
                // If nothing could be described, the app's title is used instead.
                if (shareActionText.length() == 0) {
                    String appTitle = AppInfo.getTitle(Audio472595.this, appTitleRes);
                    shareActionText = getString(R.string.listening_to, appTitle);
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareActionText);
                startActivity(sendIntent);
                actionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                actionHandled = true;
                break;
        }
        if (! actionHandled) {
            actionHandled = super.onOptionsItemSelected(menuItem);
        }
        return actionHandled;
    }

    /**
     * Check marks follow the saved preferences: SEQUENTIAL marks shuffle off and any other order
     * marks it on; ONE_TRACK and ALL_TRACKS have their own entries, and every other mode marks
     * repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                int menuId;
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubmenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId;
                // switch on a null enum throws NullPointerException, so getSavedRepeatMode must
                // return a value.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The grant is checked again with canWriteSettings instead of trusting resultCode. When
     * granted, the stored type and index go on to the storage permission step; otherwise they are
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.applySoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from applySoundWithPermission. The stored track
     * index is used because the callback carries no index. The pending values are cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A cancelled request arrives with empty result arrays, which the length check
                    // treats as denied.
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int formatString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                formatString = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                formatString = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                formatString = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(formatString);
    }

    /**
     * The pending item is saved only when a lookup is running. The scroll offset is read from the
     * dialog only while it is shown; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position just in case it's actually showing.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this list to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go through the service only when it plays this list; otherwise
     * they move this list's own cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The play and pause handlers do nothing while the service is not yet bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist ensures audioService is non-null before it is used here.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The new order is read from the saved preference, so the toggle follows the last
            // saved choice.
            boolean sequential = getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL;
            if (sequential) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Every broadcast is ignored while the service plays a different list, so other lists never
     * drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action, so all four handled actions share the same guard.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state name is parsed with valueOf, which throws for a null or unknown name. The
            // list is redrawn after every state change.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
                intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // Preparing: the new title is shown, pause appears, and position and time
                    // reset to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: play appears and the current-time label starts blinking until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped: the seek bar is looked up again if onStop cleared it. The status is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setStatusText("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormat.format(position);
                    setCurrentTime(formatted);
                }
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    boolean showAnyway = statusText == null ||
                            statusText.equals(getString(R.string.no_track));
                    if (!showAnyway) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs doInBackground on a worker thread and reads the owner's fields directly. For each
     * playlist entry it reconciles the cache service's records with the files on disk and with the
     * player, and returns true when any record changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472595 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // A record counts as present only when NetworkState.isWifi() is true and its file
            // exists; otherwise a downloaded record is marked not cached, and a DOWNLOADED state
            // becomes NONE.
            boolean postExecuteResult = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // canDownload gates re-queueing of QUEUED entries; canCache feeds the presence
                // checks.
                boolean canCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isTrackCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isTrackCurrent ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The cancel check runs at the top of each pass, so runCacheTask or onStop can
                    // stop the loop between entries.
                    for (int ndx = 0; ndx < trackCount; ndx++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(ndx);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            // Only entries the cache service knows are reconciled; the
                            // player-state update further down applies to every entry.
                            if (owner.audioCacheService.isCached(trackUri)) {
                                CacheItem cachedTrack = owner.audioCacheService.getItem(trackUri);
                                // A downloaded record without a file is marked not cached. A
                                // DOWNLOADED state without the downloaded flag is confirmed or
                                // reset to NONE, depending on whether the file is there.
                                if (cachedTrack.downloaded) {
                                    boolean isActuallyCached = canCache && owner.isCachedFileAvailable(cachedTrack.fileName);
                                    if (!isActuallyCached) {
                                        owner.audioCacheService.setCached(trackUri, false);
                                        postExecuteResult = true;
                                    }
                                } else if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isActuallyCached = canCache && owner.isCachedFileAvailable(cachedTrack.fileName);
                                    if (isActuallyCached) {
                                        owner.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    postExecuteResult = true;
                                }
                                CacheItem.CacheState cacheState = cachedTrack.state;
                                // QUEUED entries are queued again while online. PLAYING or
                                // STREAMING on any track the service is not currently playing from
                                // this list turns into STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        owner.audioCacheService.queueDownload(track.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!isTrackCurrent || !isCurrent) {
                                            owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            postExecuteResult = true;
                                        }
                                    }
                                }
                            }
                            // The track the service plays from this list gets STREAMING or PLAYING
                            // while playing and PAUSED while paused.
                            if (isTrackCurrent && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    postExecuteResult = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    postExecuteResult = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the download records are checked against
                    // the files; player states are left as they are.
                    int trackCount = owner.playlist.size();
                    for (int ndx = 0; ndx < trackCount; ndx++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(ndx);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (owner.audioCacheService.isCached(trackUri)) {
                                CacheItem cachedTrack = owner.audioCacheService.getItem(trackUri);
                                if (cachedTrack.downloaded) {
                                    boolean isActuallyCached = canCache && owner.isCachedFileAvailable(cachedTrack.fileName);
                                    if (!isActuallyCached) {
                                        owner.audioCacheService.setCached(trackUri, false);
                                        postExecuteResult = true;
                                    }
                                } else if (cachedTrack.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isActuallyCached = canCache && owner.isCachedFileAvailable(cachedTrack.fileName);
                                    if (isActuallyCached) {
                                        owner.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    postExecuteResult = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(postExecuteResult);
        }

        /**
         * The list is redrawn only for a finished, uncancelled run that changed a record and while
         * the recycler still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (! isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The current track is carried over only when the service holds a different list object
        // that matches the loaded one. A service playing an unrelated list is left untouched by
        // the early return.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (! audioServicePlaylist.equals(playlist)) {
                    if (! audioServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // If the old index is -1 or no longer points at the item the service plays,
                    // the item is searched in the loaded list, first as an item and then by uri.
                    // For example, a track at row 4 of the old list that sits at row 5 after
                    // reloading makes row 5 current.
                    int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServiceIndex == -1 ||
                            ! AudioItem.isSameTrack(
                                    audioServicePlaylist.getItem(audioServiceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioServiceIndex = loadedPlaylist.indexOf(currentItem);
                            if (audioServiceIndex == -1) {
                                audioServiceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioServiceIndex = -1;
                        }
                    }
                    // An index not found (-1) is not applied, so the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(audioServiceIndex)) {
                        loadedPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                // The player state is copied so the loaded list reflects whether the service is
                // playing, paused or stopped.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list, apply the saved modes,
     * sync the service and redraw; only the load writes the list back, since expansion asks the
     * manager to save. PLAYLIST_NOT_LOADED starts an expansion. An ERROR broadcast stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous one; a service without a list also counts.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedShuffleMode = getSavedShuffleMode();

                // The loaded list is read from the manager's static holder; a null result leaves
                // the current list and the UI unchanged.
                Playlist loadedPlaylist = Audio472595_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be read, so the track arrays are expanded again.
                expandPlaylist();
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load branch, but without savePlaylist or the player refresh; the
                // spinner is stopped whether or not a list arrived.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio472595_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; a missing extra is ignored.
                String statusValue = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Returning from the background: an expandable list whose manager status is EXPANDED is
     * expanded again, and a SAVED one is reloaded if younger than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio472595_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers; each step is skipped when already
     * done, and onStop undoes them all. refreshPlayerUi runs last, so the controls show the state
     * known at this moment.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while a first one is still waiting for
        // onServiceConnected.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so it is true once the bind request is
        // accepted, before the connection callback runs.
        if (! cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent within this app process.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service state is already known; the connection callback
        // refreshes them again once bound.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and clears cached views so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same playlist file
        // from overlapping.
        if (playlistExpandable && ! Audio472595_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding depends on the request flag rather than serviceBound, because a bind may be
        // pending without having connected yet.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // audioCacheService is cleared with the bind, so the context menu and sync task fall back
        // to intents or do nothing until onStart binds again.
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

        // These views are looked up again after restart; clearing seekBar also ends the one-second
        // progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background color, so the controls keep their background.
        // foregroundColor is still applied, and -1 there means the theme is resolved.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }
}
