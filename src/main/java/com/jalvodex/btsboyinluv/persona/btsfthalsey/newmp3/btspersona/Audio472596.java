/*
 * Drives a playlist screen on top of a bound playback service. It builds or loads a track list,
 * shows it in a RecyclerView, and turns button, row and menu actions into intents for the
 * playback, cache, playlist manager and ringtone services. State comes back as local broadcasts,
 * which the inner receivers turn into updates of the title, seek bar, buttons and rows.
 * CacheSyncTask checks cache entries against files on disk and the player's current track. Both
 * services are bound in onStart and released in onStop, so the service fields can be null between
 * those calls.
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
 * One object takes every control event: view clicks, row clicks and row context menus, through the
 * three interfaces it implements.
 */
public class Audio472596 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Takes the playback service's local broadcasts and mirrors each one onto the controls. It is
     * registered in onStart and unregistered in onStop. LocalBroadcastManager delivers these
     * broadcasts on the main thread, so the view updates below need no posting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events if the service isn't for our playlist
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
                intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                // valueOf throws a NullPointerException when the state extra is missing, and an
                // IllegalArgumentException when it holds a name that isn't a PlaybackState
                // constant. The sender must therefore put a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Preparing takes the title from the service and shows the pause button.
                        // It also stops any pause blinking and puts the position back to 0:00, so
                        // a track that is loading doesn't show the previous track's time.
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // On stop the title is blanked, unless it already reads the no-track text;
                        // in that case the text stays on screen.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing triggers a full refreshPlaybackUi. That call also reads the
                        // duration and position from the service and, while playing, schedules the
                        // one-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        // Pause shows the play button and starts the blinker. The blinker toggles
                        // the current time's visibility until a later Preparing or Playing state,
                        // or the idle UI, calls resetBlinker.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The whole list is notified after every state change, whatever the case above, so
                // rows redraw against the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position from the broadcast moves the bar and the elapsed-time
                    // label together. If no seek bar has been found yet, for example right after
                    // onStop cleared it, the broadcast changes nothing.
                    int seekPosition = intent.getIntExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status =
                        intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // replaced by an empty one while the service is stopped and the label holds
                // anything other than the no-track string, in line with the Stopped branch above.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (service != null
                           && service.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null
                           && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED".equals(action)) {
                // notification for now unused

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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
     * Handles the playlist manager service's results. A loaded or expanded list replaces the
     * activity's playlist and is handed to the playback service. A failed load falls back to
     * expanding from the resource arrays. Among errors, only a failed expansion changes the UI, by
     * hiding the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced. The result is true
                // only when a service exists and either holds no list or holds one matching the
                // old list. Example: a null service gives false; a service whose list matches the
                // old one gives true; a service holding another screen's list gives false, so that
                // list keeps playing.
                boolean shouldReplaceService = !(service == null
                                               || service.getPlaylist() != null
                                                  && !service.getPlaylist().matches(playlist));

                // Save settings (loading replaces our playlist)
                Playlist.RepeatMode repeat = savedRepeatMode();
                Playlist.PlaybackOrder order = savedPlaybackOrder();

                // The new list is read from the manager's static current playlist. A null result
                // leaves the existing playlist, rows and controls untouched.
                Playlist newPlaylist = Audio472596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = order;

                    // adoptServiceState runs before refreshList, so the adapter and the cache sync
                    // pass already see the current index taken over from the service.
                    adoptServiceState(playlist);

                    refreshList();
                    refreshIndicators();
                    // The loaded list goes to savePlaylist with the restored repeat mode and order
                    // already set on it.
                    savePlaylist();

                    if (shouldReplaceService) {
                        // service can't be null here, because shouldReplaceService is false
                        // whenever it is. startIndex is reset to 0 every time the activity hands a
                        // playlist over.
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Neither refreshList nor refreshPlaybackUi starts the blinker, so a reload
                    // while paused restarts it here.
                    if (service != null && isPlaybackActive()
                        && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if (
                "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                // The EXPANDED branch below takes up the manager's result.
                startPlaylistExpand();

            } else if (
                "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same handover as the LOADED branch, but without a save, because the
                // expand request already sets SAVE_AFTER_EXPANDING, and without a playback UI
                // refresh.
                boolean shouldReplaceService = !(service == null
                                               || service.getPlaylist() != null
                                                  && !service.getPlaylist().matches(playlist));

                // Save settings (loading replaces our playlist)
                Playlist.RepeatMode repeat = savedRepeatMode();
                Playlist.PlaybackOrder order = savedPlaybackOrder();

                Playlist newPlaylist = Audio472596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = order;

                    adoptServiceState(playlist);

                    refreshList();
                    refreshIndicators();

                    if (shouldReplaceService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a list came back, so a finished expansion
                // always ends it.
                hideRefresh();

            } else if (
                "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore

            } else if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name outside PlaylistStatus. Only ERROR_EXPANDING
                    // needs handling, because the refresh spinner is only ever started by
                    // expansion paths.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
        }
    }

    /**
     * Background pass that checks each playlist entry's cache record against its file on disk and
     * against the playback service's current track. It returns whether anything changed, and the
     * list is redrawn when it did. runCacheTask sets the activity field before execute, and the
     * worker reads it from there.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472596 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and the pass
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // File checks below depend on Wi-Fi, and re-queuing depends on any connection.
                // Both are read once per pass, so a network change during the pass isn't seen
                // until the next one.
                boolean allowDownload = NetworkState.isWifi();
                boolean allowList = NetworkState.isConnected();
                if (activity.service != null) {
                    // currentPlaylist tells whether the service holds this screen's list. When it
                    // doesn't, currentItem is AudioItem.empty() instead of the service's item, and
                    // no row can take the live states set further down.
                    boolean currentPlaylist =
                        activity.playlist.matches(activity.service.getPlaylist());
                    AudioItem currentItem =
                            currentPlaylist ? activity.service.getCurrentItem() :
                                              AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index += 1) {
                        // Cancellation is checked once per row. A cancel from runCacheTask or
                        // onStop stops the pass at the next item, not mid-item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry flagged as downloaded keeps the flag only if its file
                                // is found. The file is looked up only on Wi-Fi and with a
                                // non-empty file name; otherwise fileExists stays false and the
                                // flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (allowDownload
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowDownload
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // status comes from the entry object fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;

                                // A queued entry is passed to queueDownload when any network is
                                // up, as long as the item is cacheable and not a live source.
                                if (allowList && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                           || status == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track in this same list.
                                    if (!currentPlaylist || !current) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Whether or not a cache record exists, the service's current track
                            // gets its live state: STREAMING or PLAYING while playing, and PAUSED
                            // while paused. Other service states leave the entry as it is.
                            if (currentPlaylist && current) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound playback service only the file checks run, and no playback
                    // states are set.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (allowDownload
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowDownload
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.cacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only an uncancelled pass that changed something redraws the rows.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //
    // ItemClickListener interface
    //

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored. Any other row
        // goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }


    //
    // ContextMenuListener interface
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A menu is built only for a valid row. Each entry's item id is the row position, and its
        // group id names the action that onContextItemSelected switches on: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);


            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio. setItemAs checks the radio again before
            // sending the request.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The final flag is true only when the service plays this list and this row is its
            // current index.
            addCacheAndPlayerItems(menu, position, item, cacheService, service, isPlaybackActive() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If the user granted write-settings access, the ringtone flow resumes with the
            // request code and row position that requestWriteSettings stored. Otherwise both are
            // cleared and no sound is set.
            if (canWriteSettings()) {
                if (pendingRequest != -1
                    && pendingType != -1) {
                    requestStoragePermission(pendingRequest, pendingType);
                }
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the whole list to the service and starts it at the list's current
                // index, or at 0 when there is no list. With no service reference the button does
                // nothing.
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null,
                                               this, service.getClass());
                    intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this,
                                               service.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this,
                                               service.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's own current index moves and the rows redraw, and
                // nothing is played.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(service.getPreviousAction(), null,
                                               this, service.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }

            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(service.getNextAction(), null,
                                               this, service.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted order, not the list's field, and flips it:
                // SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
                Playlist.PlaybackOrder order = savedPlaybackOrder();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                                     getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                                     getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the persisted mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeat = savedRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu. -1 marks an item
        // that isn't a row entry, and it goes to super.
        int position = item.getItemId();
        Intent intent;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 share one flow. With write-settings access the storage permission is
        // requested next; without it the settings screen is offered first. Either way the group
        // number travels on as the request code and later picks the ringtone type for setItemAs.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                } else {
                    break;
                }

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                } else {
                    break;
                }

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                } else {
                    break;
                }

            // Share builds its text with describeItem and falls back to the app title when that
            // text is empty. A disabled share, a missing item or a missing list all break out, and
            // the method still returns true.
            case 4: {
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(position);
                        if (share != null) {
                            String text = describeItem(share);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getTitle(this, appTitleRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                             .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            }

            // Track info stores the item and opens the progress dialog; onPrepareDialog then
            // starts the metadata lookup for pendingItem. The selection counts as handled even
            // when no item or list was found.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        pendingItem = infoItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;

            // Group 11 downloads a cacheable, non-live track and asks for it to play once it is
            // ready. The play intent carries the track index, playlist id, manager prefix and
            // title, plus a pending intent that loads this screen's saved playlist file. Each
            // pending intent gets its own code from PendingIntentIds.next().
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                        int intentCode = PendingIntentIds.next();
                        Playlist list = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX",
                                            position);
                        playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE",
                                            0);
                        if (list != null) {
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID",
                                                list.id);
                        }
                        playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio472596_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE",
                                                title);
                        }
                        Intent loadIntent = Audio472596_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio472596_playlist.json");
                        playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download goes straight to it.
                            // Otherwise an explicit DOWNLOAD intent starts the service with the
                            // same uri and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                                downloadItem.uri);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY",
                                                true);
                                intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG)
                                 .show();
                            return true;
                        }
                    }
                }
                break;

            // Group 12 queues a download without autoplay, either directly or through a DOWNLOAD
            // intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(downloadItem.uri);

                        } else {
                            intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                            downloadItem.uri);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY",
                                            false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Group 13 cancels only through the bound cache service. When the service isn't bound,
            // the group falls through to the final return true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row, the same way a row click does.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 act only when the row is the current track of the list the service
            // holds. They clear play-when-ready and reset startIndex before sending pause or stop.
            // Any other row breaks out and still returns true.
            case 16:
                if (service != null && playlist != null) {
                    boolean isCurrent = playlist.matches(service.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        service.startIndex = 0;
                        service.setPlayWhenReady(false);
                        intent = new Intent(service.getPauseAction(), null, this,
                                                   service.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (service != null && playlist != null) {
                    boolean isCurrent = playlist.matches(service.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        service.startIndex = 0;
                        service.setPlayWhenReady(false);
                        intent = new Intent(service.getStopAction(), null,
                                                   this, service.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Group 18 rewinds. For the current track it seeks to 0 and zeroes the stored cache
            // progress. For any other row only the stored progress is zeroed, which needs the
            // cache service. The rows redraw in both cases.
            case 18:
                if (service != null && playlist != null) {
                    boolean isCurrent = playlist.matches(service.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        service.startIndex = 0;
                        service.setPlayWhenReady(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        isCurrent = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the row's cached download, directly or through a DELETE intent when
            // the cache service isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(deleteItem.uri);

                        } else {
                            intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI",
                                            deleteItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group that breaks out of the switch still reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472596_activity_title);

        // The music controls sit in a ViewStub. setInflatedId(NO_ID) leaves the inflated root with
        // the id from its own layout instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and wired to onClick. Play and pause are kept in fields
        // because updatePlayPauseButtons switches their visibility.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler is used here and later without a null check, so the layout must contain
        // R.id.recycler.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appTitleRes starts at -1 and is resolved once here; both share paths use it for their
        // fallback text.
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getDefaultTitleRes(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // When restoring, the dialog flag, the pending lookup, the dialog fields and scroll
            // offset, the status line and the refresh flags come back under the keys written in
            // onSaveInstanceState. A saved pendingItem also counts as restoring track info,
            // because a lookup was running at save time.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWanted =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once both the playlist and the service are ready;
            // -1 means none. refreshList or onServiceConnected, whichever can act first, uses it
            // and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // While the manager is idle, the list is loaded or built now. An expandable list goes
        // through the manager, whose later broadcast fills playlist. Any other list is built at
        // once from the resource arrays, and refreshList shows it.
        if (!Audio472596_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472596_track_types,
                                                       R.array.Audio472596_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload at most once a day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // startPlaylistExpand sets the same key, expand mode, order, repeat mode and id on
                // its builder.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio472596/playlist_902497_702461_472596";
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                                      R.array.Audio472596_track_files,
                                      R.array.Audio472596_track_titles,
                                      R.array.Audio472596_track_descriptions,
                                      R.array.Audio472596_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                resourceBuilder.playbackOrder = savedPlaybackOrder();
                resourceBuilder.repeatMode = savedRepeatMode();
                resourceBuilder.id = getClass().getName();

                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability and a restore
            // keeps the saved flags. An expansion that is already running shows the spinner, which
            // its EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio472596_track_types,
                                                            R.array.Audio472596_track_files);
            }
            if (Audio472596_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                                  (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the foreground color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The dialog view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so a later
                                // state save no longer records the dialog as open.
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
            }

            // The progress dialog is indeterminate. The lookup it waits on is started in
            // onPrepareDialog, so a lookup begins whenever the dialog is shown with a pending
            // item.
            case PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds a fresh one. When no task is set, nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu, the share action always sits in the toolbar with an icon; otherwise
        // the entry is removed from the menu.
        if (shareInMenu) {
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

        // The refresh entry exists only for expandable lists. If a spinner was asked for before
        // the menu existed, progressWanted is set and the spinner is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                enableRefresh();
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
        AdHelper.loadAd(this,
                                  (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and its references dropped before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        service = null;
        resetBlinker();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                                               this, service.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                // Share text prefers the service. It uses the now-playing text in the listening_to
                // format, unless that text is empty or is the no-track string, and adds the uri
                // for a remote item. Without a prepared service the list's current item is
                // described instead. An empty result falls back to the app title.
                String text = "";
                if (service != null && service.isPrepared()) {
                    String trackTitle = service.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = service.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppInfo.getTitle(this, appTitleRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            // Shuffle entries apply the order but leave handled false, so the item is also passed
            // to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries apply only when there is a playlist; without one they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it.
                saveListState();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the first visible row, the player state and the current track in the
        // activity's preferences.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so the dialog shows whatever field values were
        // set just before that call.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text, so the title
                    // line is always filled.
                    String titleTextStr =
                            trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle :
                            getString(R.string.track_has_no_title);

                    titleText.setText(titleTextStr);
                }

                // artist
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section below (artist, album, year, stream details and description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // album
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // year
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // shoutcast
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // description
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. scrollY is 0 for a fresh lookup and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == PROGRESS_DIALOG) {
            // For the progress dialog, pendingItem decides the lookup. A live source fetches
            // stream metadata. An asset uses AssetMetadataTask, and any other item uses
            // FileMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    String url = item.uri;
                    // A url equal to lastHtml skips the fetch. The dialog then shows the item's
                    // own fields, with TrackMetadata.empty() as the result.
                    if (isNewHtml(url)) {

                        // pendingItem is set to the same item again, so a state save during the
                        // fetch still records it.
                        pendingItem = item;

                        final MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onLoaded(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(final String source, final int errorCode) {
                                // Only ERROR_PARSE and ERROR_IO keep the source on the activity; other codes are ignored.
                                if (errorCode == MetadataTask.ERROR_PARSE || errorCode == MetadataTask.ERROR_IO) {
                                    lastHtml = source;
                                }
                            }
                        };

                        // infoTask is set before execute, so cancelling the progress dialog or
                        // destroying the activity can cancel the fetch.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    pendingItem = item;

                    final MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onError(String source, int errorCode) {
                        }

                        @Override
                        public void onLoaded(TrackMetadata result) {
                            // This callback closes the progress dialog and fills the fields
                            // itself. Unlike fillTrackInfo, it keeps artist, album and year from
                            // the result and leaves the stream field empty.
                            removeDialog(PROGRESS_DIALOG);
                            infoTask = null;
                            pendingItem = null;
                            trackTitle = item.title;
                            // A null result leaves artist, album and year empty.
                            trackArtist = result != null ? result.artist : "";
                            trackAlbum = result != null ? result.album : "";
                            trackYear = result != null ? result.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            scrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // A lookup restored before the list has come back has no folder, so the open
                            // below fails.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String source;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3". An empty or missing folder opens "a.mp3" as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                source = assetFolder + "/" + assetPath;
                            } else {
                                source = assetPath;
                            }
                            assetTask.execute(getAssets().openFd(source));

                        } catch (IOException e) {
                            // If the asset can't be opened, the lookup state is cleared. On a
                            // later main-thread turn the dialog closes and the item's own fields
                            // are shown.
                            e.printStackTrace();
                            infoTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        // Other items pass their uri straight to FileMetadataTask.
                        fileTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore that saved none, the progress
                // dialog is closed and a toast says so. The post defers the removal until
                // onPrepareDialog has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                        Toast.makeText(Audio472596.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the persisted values, not
        // the playlist's own fields.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = savedPlaybackOrder();
                int itemId = order == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeat = savedRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code picks the sound type, and pendingType holds the row position
                // stored by requestStoragePermission. A denial or an empty result sets nothing.
                // Both pending values are cleared afterwards, for every request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen syncs an expandable list again. An EXPANDED status runs
        // the expansion again, a SAVED status reloads with a one-day maximum age, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio472596_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup is running; onCreate treats its presence as a
        // track info restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while one is already asked for. playTrack may also
        // bind, using its play intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails is tried again on
            // the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters it and nulls
        // the field, so the next onStart registers it again.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed even before the service connects; with no service it shows the idle
        // state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio472596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            // Cancelling the sync pass stops it at its next row, and AsyncTask then skips
            // onPostExecute.
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested, not serviceBound, decides the unbind, so a bind that hasn't connected yet
        // is released too.
        if (bindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are dropped so they are looked up again after a restart; the other
        // cached views are kept.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color. The foreground color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, adds the uri for
        // remote items, and wraps the result in the listening_to format. Example: title "Song",
        // album "Live", artist "Band" gives "Song (Live, Band)". With no title, the uri alone is
        // used.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the label. onSaveInstanceState stores it, and the receivers and
        // refreshPlaybackUi compare it with the no-track string.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void enableRefresh() {
        // If the menu isn't built yet, the spinner request is kept in progressWanted and
        // onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWanted = false;
    }

    private boolean isNewHtml(String url) {
        boolean newSource = false;
        // Returns true for a non-null url that differs from lastHtml; a null url is never new.
        if (url != null && !url.equals(lastHtml)) {
            newSource = true;
        }
        return newSource;
    }

    private void applyThemeColor(int themeColor) {
        int defaultTheme;
        // With -1, the primary color comes from the toolbar theme's foreground; when that theme
        // can't be resolved, the field keeps its previous value. iconColor is then a dimmed
        // primary color for the shuffle and repeat indicators, or the primary color itself when
        // there is no theme.
        if (themeColor == -1) {
            defaultTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                int color = ThemeAttrs.getForegroundColor(ThemeAttrs.themedContext(this, defaultTheme));
                themeColor = color;
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        iconColor = primaryColor;
        defaultTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            iconColor = ThemeAttrs.dimColor(ThemeAttrs.themedContext(this, defaultTheme), primaryColor);
        }

        // The transport buttons, title and times use primaryColor. Shuffle and repeat use
        // iconColor until updateShuffleIndicator or updateRepeatIndicator switches an active mode
        // to primaryColor.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    private void setItemAs(final int position, int type) {
        // Setting a sound needs mounted external storage, a valid row and a non-live item, and
        // each failure shows a toast. The work itself is done by SetRingtoneService, which
        // receives the item, the playlist folder and the RingtoneManager type.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                                 playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       typeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio the ringtone type is refused, while notification
                        // and alarm sounds still go ahead.
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           getString(R.string.unable_to_set_ringtone_on_wifi),
                                           Toast.LENGTH_LONG)
                                 .show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    // Class/activity name goes here
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    private String typeName(int type) {
        // Only the three RingtoneManager types that setItemAs uses map to a name; any other type
        // throws IllegalArgumentException.
        int typeStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringId);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored on the list before anything else, even if the adapter then can't
            // resolve the row.
            playlist.setCurrentIndex(index);
        }

        // The item is read back from the adapter. A row it can't resolve stops here, before the
        // service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        // The list goes to the service with play-when-ready cleared, and the PLAY intent carries
        // the row index.
        if (service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setPlayWhenReady(false);
            Intent intent = new Intent(service.getPlayAction(), null,
                                       this, service.getClass());
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX", index);

            startService(intent);

            // titleView is cleared so setTrackTitle finds the label again.
            titleView = null;

            // If the service isn't bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlaybackActive() {
        // Playback belongs to this screen only when the service exists and holds a list matching
        // the activity's list. Most receiver and control updates check this before acting.
        return service != null
               && playlist != null
               && playlist.matches(service.getPlaylist());
    }

    private void resetBlinker() {
        // Stops the pause blinking and leaves the current time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // Works before the seek bar has been found, for example right after onStop cleared the
        // field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshIndicators() {
        // Both indicators follow the persisted values, not the playlist's fields.
        updateShuffleIndicator(savedPlaybackOrder());
        updateRepeatIndicator(savedRepeatMode());
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void adoptServiceState(Playlist newList) {
        if (service != null && newList != null) {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service holds a list other than the activity's old one, that list must
                // match newList to be carried over. A list that doesn't match returns early, so
                // the service keeps it and newList isn't handed over.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The current index comes from the service's list when its item there is the
                    // service's current track. Otherwise the track is searched in newList, first
                    // by item and then by uri, and -1 remains when nothing is found. Example: the
                    // service's list is at index 4 but its item differs; the track is found at 2
                    // in newList by uri, so newList's current index becomes 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside newList, including -1, leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, so the reloaded rows
                // can show it.
                newList.playerState = service.getState();
            }
            // newList goes to the service even when the service had no list at all.
            service.setPlaylist(newList);
            service.startIndex = 0;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The load names the same JSON file that savePlaylist writes and the expansion saves to;
        // maxAgeMillis is passed through unchanged.
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.LOAD",
                                   null, this, Audio472596_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                        "Audio472596_playlist.json");
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio472596_PlaylistManager.class);
        // A fresh list with the same settings as the resource-built one is put in the manager's
        // static slot before the service starts. The intent itself carries only resource ids, the
        // file name and the save flag.
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.key = "Audio472596/playlist_902497_702461_472596";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.playbackOrder = savedPlaybackOrder();
        builder.repeatMode = savedRepeatMode();
        builder.id = getClass().getName();

        Audio472596_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio472596_track_files);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio472596_track_titles);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio472596_track_descriptions);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio472596_track_types);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                        "Audio472596_playlist.json");

        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        enableRefresh();
    }

    /**
     * Checks the cache entries against the files and the player. It runs for each new list, and
     * again once the cache service connects, since the task does nothing without it.
     */
    private void runCacheTask() {
        // Any earlier pass is cancelled first; it stops at its next row check.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The worker reads this field, so it is set before execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    private void refreshList() {
        if (recycler == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                                          R.layout.audio_list_row_audio472596);

            recycler.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences, separate from the named file used for repeat
        // and shuffle. saveListState writes listIndex.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int lastListPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListPosition);
            }
        }
        // The cache pass runs for every list shown, whether or not the cache service is bound yet.
        runCacheTask();

        // Auto-play needs both a list and a service. Without the service the request waits for
        // onServiceConnected.
        if (playlist == null || service == null) {
            return;
        }

        // autoPlayTrack starts only when the service is preparing, or is paused on a different
        // list. It is cleared either way, so it runs at most once.
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.matches(service.getPlaylist());
            if (service.isPreparing() || (service.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            reloadPending = false;
        } else if (reloadPending) {
            boolean isCurrent = playlist.matches(service.getPlaylist());
            if (service.isPreparing() || (service.isPaused() && !isCurrent)) {
                playTrack(0);
            }
            reloadPending = false;
        }
    }

    private Playlist.RepeatMode savedRepeatMode() {
        // The persisted name wins, and a missing key yields OFF. valueOf throws on a stored name
        // that isn't a RepeatMode. The playlist, service and OFF fallbacks apply only when no
        // preferences object comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            String repeatStr = preferences.getString("REPEAT_MODE",
                                                   Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaybackOrder savedPlaybackOrder() {
        // The same lookup as savedRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        Playlist.PlaybackOrder startOrder = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            String orderStr = preferences.getString("PLAYLIST_MODE",
                                                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            startOrder = Playlist.PlaybackOrder.valueOf(orderStr);
        }
        if (startOrder == null) {
            if (playlist != null) {
                startOrder = playlist.playbackOrder;
            } else if (service != null) {
                startOrder = service.getPlaybackOrder();
            } else {
                startOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return startOrder;
    }

    private SharedPreferences preferences() {
        // A named private file that holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity",
                                    MODE_PRIVATE);
    }

    // requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestStoragePermission(final int requestCode, final int position) {
        // The row position is kept in pendingType. Both pending values stay set until the
        // permission result, the rationale dialog or the direct branch below clears them.
        pendingRequest = requestCode;
        pendingType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog asks first, and OK requests the
            // permission with pendingRequest as its code. Cancel, back or any other button clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              default:
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequest = -1;
                                                  pendingType = -1;
                                                  break;

                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio472596.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequest);
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequest = -1;
                                          pendingType = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // With the permission already held, the sound is set at once and nothing stays
            // pending.
            switch (requestCode) {
                case 1:
                    setItemAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    private void requestWriteSettings(final int requestCode, final int position) {
        // The settings screen is opened with request code 50, which onActivityResult watches to
        // continue the flow. The package uri points the screen at this app's entry.
        pendingRequest = requestCode;
        pendingType = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      default:
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequest = -1;
                                          pendingType = -1;
                                          break;

                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
                                          startActivityForResult(intent, 50);
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequest = -1;
                                  pendingType = -1;
                              }
                          });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
        boolean permission;
        // Before Android 6.0, write-settings access needs no grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            permission = true;
        }
        return permission;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasRadio = manager == null;
        if (!hasRadio) {
            // Any phone type other than PHONE_TYPE_NONE counts as a radio.
            int type = manager.getPhoneType();
            hasRadio = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472596.PlaylistManager.action.SAVE", null, this,
                                   Audio472596_PlaylistManager.class);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME",
                        "Audio472596_playlist.json");
        // The list travels through the manager's static slot, which is set before the SAVE intent
        // because the intent only names the file.
        Audio472596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, returned when no row is fully visible,
            // becomes 0. commit writes before returning.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playlist.playerState must not be null here, because its name() is
                        // stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                boolean hasTrack = service.isPrepared();
                // Only a prepared service gives a duration and position. The bar's max is the
                // duration, and a position or duration of -1 shows 0:00.
                if (hasTrack) {
                    int max = service.getDuration();
                    seekBar.setMax(max);

                    // The title is taken from the service only when no label is cached yet or the
                    // label reads the no-track text, so an error message shown earlier stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    String currentTimeString = "0:00";
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);

                    String totalTime = "0:00";
                    int duration = service.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (service.isPlaying()) {
                        // While playing, progressRunnable is scheduled one second ahead. It
                        // reschedules itself each second until the service stops playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only during this screen's playback. setProgress calls
                // from code reach the listener with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlaybackActive()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = service.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                // Idle state: a disabled bar, zero times, the no-track title, no blinking, and
                // redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this screen's list is playing; in every other case the
        // play button shows.
        boolean isActivePlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder order, String messageStr) {
        // The activity's list reshuffles on every SHUFFLE call. The service's list is reshuffled
        // only when hasSameOrder reports a difference, or when there is no activity list.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = service != null ? service.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE
                && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(order);

        // The order is persisted so that savedPlaybackOrder, the toggle and the menu checks see
        // it. Menu selections pass null, so they show no toast.
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (messageStr != null && messageStr.length() > 0) {
            showToast(messageStr);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String messageStr) {
        // Repeat goes to the service directly and to the activity list, then to the indicator and
        // the preferences.
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageStr != null && messageStr.length() > 0) {
            showToast(messageStr);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the text of one still on screen
            // instead of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        // SEQUENTIAL, and any order not listed, shows the shuffle icon in iconColor. SHUFFLE keeps
        // the current icon and uses primaryColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (order) {
                default:
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF, and any mode not listed, shows the plain repeat icon in iconColor. ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                default:
                case OFF: {
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources()
                                                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // The lookup state is cleared at once. The dialog swap goes through handler, so it runs on
        // the main thread after the current call returns.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // fillTrackInfo must run before showDialog, because onPrepareDialog reads the
                    // fields it sets.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * result is compared by identity with TrackMetadata.empty(). With metadata, the title is the
     * item title, two line separators and the stream description, and the shoutcast field lists
     * status, listeners and bitrate. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String status;
        if (result != null && result != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackTitle = result.getDescription().length() > 0 ?
                    item.title + newLine + newLine + result.getDescription() :
                    item.title;

            status = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            status = "";
        }
        trackShoutcast = status;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = item.description;
    }

    /**
     * Fields of the track info dialog. They are filled before TRACK_INFO_DIALOG is shown and kept
     * across recreation through the saved state; scrollY is the scroll offset of the description.
     */
    int scrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast;
    String trackDescription;

    /**
     * pendingItem is the item whose info is being fetched, and infoTask is the running lookup;
     * both are cleared when the lookup ends or is cancelled. showingTrackInfo tells whether the
     * info dialog is meant to be open.
     */
    AudioItem pendingItem;
    InfoLoadTask infoTask;
    boolean showingTrackInfo;
    /**
     * lastHtml holds the source that the last failed stream lookup reported, and it is saved and
     * restored with the instance state.
     */
    volatile String lastHtml;

    private int autoPlayTrack = -1;

    /**
     * TRACK_INFO_DIALOG and PROGRESS_DIALOG are the ids of the activity's managed dialogs;
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private View trackInfoView;

    private boolean retaining;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service merges audio_cache.dat and switches to this screen's own file;
     * only then does a sync pass start, since the pass needs the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio472596_cache.dat");
            runCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnection clears only the flag; cacheService keeps its reference until onStop.
            cacheBound = false;
            connectionState = null;
        }
    };
    private CacheConnectionState connectionState;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio472596.CacheSyncTask syncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean timeHidden = false;
    /**
     * Each blinker tick flips the current time between visible and invisible; timeHidden records
     * which one was applied last.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * refreshItem is the toolbar refresh entry when the menu has one. needRefreshAction decides
     * whether it does, and playlistExpandable whether the list comes through the playlist manager.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private boolean reloadPending;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records a bind call that
     * onStop must undo.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * progressWanted records a spinner request made before the menu existed.
     */
    private boolean progressWanted;
    private AudioService service;
    /**
     * On connect, the activity and the service settle on one playlist. An empty service takes the
     * activity's list, and a matching service list replaces the activity's, so both hold the same
     * object.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (service != null
                && isPlaybackActive() && service.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                // A service with no list, or an empty one, receives the activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setPlayWhenReady(false);
                } else {
                    // When the lists match, the service's instance becomes the activity's, so its
                    // current index and order show in the rows. A list for another screen is left
                    // alone.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        service.startIndex = 0;
                        service.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending auto-play row starts here, without the state checks that refreshList
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * recycler and layoutManager are set in onCreate; layoutManager also gives saveListState the
     * first visible row.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * During the permission flow, pendingRequest holds the sound code 1 to 3 and pendingType the
     * row position; -1 means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    private Playlist playlist;
    /**
     * Created together with the activity on the main thread, so the runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position each second and updates the bar and the label. It stops
     * rescheduling once the service isn't playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null && seekBar != null) {
                String currentTimeString;
                int position = service.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(position);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    int appTitleRes = -1;
    private int toolbarColor;
    private String statusText;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * These flags decide which context menu entries and which toolbar share action appear; each
     * one starts as true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    private static final int PROGRESS_DIALOG = 3;

    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int lastRotation = -1;
}
