/*
 * Plays a Playlist's tracks in a MediaPlayer, one track per player. Commands arrive through
 * onStartCommand, and bound callers query and set state through the public methods. startTrack
 * builds and prepares a fresh player for each track, and onPrepared, onCompletion and onError move
 * the PlaybackState on from there. Each state, track, text, position and error change is sent as a
 * local broadcast, and the state is also copied into the playlist's playerState. A PLAY for a list
 * the service doesn't hold fires that list's load intent and waits for onPlaylistLoaded, which
 * reaches the live instance through the static running field.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, with a MediaPlayer. It is bound by
 * the screens and started by their commands, so it keeps playing after they unbind; STOP ends it.
 * Every change is sent as a local broadcast while the playlist stays set, so the screens can tell
 * whose playback it is.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from startTrack to onPrepared. Paused can be entered during Preparing,
     * before the player has started.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because the static onPlaylistLoaded
     * may read it from any thread.
     */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds. */
    public int startIndex;
    /**
     * Stored as handed over, not copied, so index and playerState changes made here show in every
     * holder of the same Playlist object.
     */
    private volatile Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. The position, duration and seek
     * methods check it so that they never call an unprepared or released player.
     */
    private boolean prepared;
    /**
     * Set when PAUSE arrives while preparing, cleared by each startTrack, and read by onPrepared
     * to stay paused instead of starting.
     */
    private boolean pauseWhenPrepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * The id of the list a PLAY is waiting for, with the index it asked for; an index of -1 means
     * the selected track or the first in play order.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A freshly loaded playlist that a PLAY command is waiting for is taken and played. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // The volatile field is read once, so the check and the posted work use the same instance
        // even if running changes meanwhile.
        final AudioService service = running;
        if (service != null && loaded != null)
        {
            // Posting to the main looper keeps the pending fields and the player on the main
            // thread, where commands and the player's callbacks also run.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the list the waiting PLAY asked for is taken. When no PLAY is waiting,
                    // pendingPlaylistId is null and equals fails, so the load is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * The playlist was rebuilt. The screen that asked for it hands the new list over itself and
     * keeps the playing track selected in it, so playback goes on as it is.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // When the last caller unbinds, a stopped service ends itself. One that is preparing,
        // playing or paused keeps running as a started service until STOP or the end of the list.
        // Returning false means onRebind is not called for later binds.
        if (state == PlaybackState.Stopped)
        {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        // The player is released first, so its resources go even when the system destroys the
        // service mid-track.
        releasePlayer();
        // It is cleared only if it still names this instance, so a newer instance that has already
        // started is not lost.
        if (running == this)
        {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action below and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // For example, a PLAY naming list "A" with a load intent, while "B" or no list is
            // held, loads "A" first. A PLAY whose id matches, or that has no id or no load intent,
            // plays from the list already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The track belongs to a list this service does not hold: the list is loaded first.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The title sent with the command is shown as the now-playing text while the list
                // loads.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try
                {
                    // The list is loaded outside this service; playback resumes in
                    // onPlaylistLoaded once the list with the same id is handed back.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    sendError(e.getMessage());
                }
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null)
        {
            // PREVIOUS and NEXT are ignored while no playlist is set.
            startTrack(playlist.previousIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            int next = playlist.nextIndex(Playlist.AdvanceReason.MANUAL);
            // -1 means there is no track to go to, so the current track carries on.
            if (next != -1)
            {
                startTrack(next);
            }
        }
        // If the process is killed, the system does not recreate the service until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    /** -1 plays the selected track, or the first in play order. The paused track resumes. */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            // For example, with track 3 selected, -1 plays track 3; with nothing selected it takes
            // the first index in play order.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.nextIndex(Playlist.AdvanceReason.MANUAL);
        }
        // Only a track that was paused after it was prepared resumes in place. One paused during
        // preparation has prepared false, so a PLAY for it goes through startTrack and prepares it
        // again from the start.
        if (state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex())
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (playlist.isValidIndex(index))
        {
            startTrack(index);
        }
    }

    private void startTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        streaming = false;
        // The index is set before anything is sent, so getCurrentItem and the broadcasts already
        // refer to the new track.
        playlist.setCurrentIndex(index);
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // For example, folder "audio" and uri "a.mp3" give the asset path "audio/a.mp3"; a
                // null or empty folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player holds the data source once setDataSource returns, so the descriptor
                // is closed at once.
                descriptor.close();
            }
            else
            {
                // A downloaded track plays from its cached file.
                String cached = item.isCacheable() ? AudioCacheService.findDownloaded(item.uri) : null;
                // A track counts as streaming only when it has no cached file and its source is
                // REMOTE or LIVE. A FILE track plays from its uri as a local path.
                streaming = cached == null && item.isRemote();
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // State and TRACK_CHANGED go out before prepareAsync, so the screens hear Preparing
            // and the new track before onPrepared reports Playing.
            pauseWhenPrepared = false;
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
            // The notification is built after setNowPlayingText, so it shows the new title and
            // opens the screen named by playlist.id.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        catch (IOException | RuntimeException e)
        {
            // Falls back to the track title when the exception has no message.
            fail(e.getMessage() != null ? e.getMessage() : item.title);
        }
    }

    private void pause()
    {
        // PAUSE has an effect only while Playing or Preparing; in Paused or Stopped it does
        // nothing.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing)
        {
            // Preparation can't be interrupted, so the pause is kept for onPrepared to honour.
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // While screens stay bound, the service lives on after stopSelf until the last of them
        // unbinds.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared never outlives its player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // The offset is used once and then cleared. For example, 30000 starts this track at 30
        // seconds and later tracks from 0.
        if (startIndex > 0)
        {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        // The track stays prepared but not started, so a later PLAY for the same index resumes it
        // with start().
        if (pauseWhenPrepared)
        {
            setState(PlaybackState.Paused);
        }
        else
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // -1, or no playlist, means nothing follows, and playback and the service end.
        int next = playlist != null ? playlist.nextIndex(Playlist.AdvanceReason.AUTOMATIC) : -1;
        if (next == -1)
        {
            stop();
        }
        else
        {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail(getString(R.string.unable_to_play_track, nowPlayingText));
        // Returning true marks the error as handled, so the MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** The error stands as the now-playing text; the player stops. */
    private void fail(String message)
    {
        // Unlike stop, this does not call stopSelf, so the service stays to report the error and
        // take a new PLAY.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(message);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // Copied into the playlist so that anyone holding the same Playlist sees the state without
        // querying the service.
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The player type sent with each state change is always STREAM's ordinal.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        // A null text is stored and sent as "", so neither the broadcasts nor the notification get
        // null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** While it plays, the notification shows the track and reopens the screen whose list it is. */
    private android.app.Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are needed from Android 8.0 on. Creating a channel with an
        // existing id again keeps the one channel instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id is used as the class name of the screen to open. SINGLE_TOP reuses that
        // screen if it is already on top, and the extra tells it that it was opened from the
        // notification.
        Intent open = new Intent().setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, PendingIntentIds.next(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    /** Anything but stopped: a track is preparing, playing or paused. */
    public boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    /** The current track plays over the network, not from a file or the cache. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public int getCurrentPosition()
    {
        // Gives -1 until the player is prepared, and the same for the duration below.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        // A seek before preparation is dropped, with no broadcast.
        if (prepared)
        {
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // OFF is given while no playlist is set; the playback order below falls back to SEQUENTIAL
        // the same way.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is not kept anywhere, so the call does nothing.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * The screens call it with false as they hand over a list, so that the hand-over starts no
     * audio. setPlaylist never starts audio, only a PLAY does, so there is nothing left to do.
     */
    public void setPlayWhenReady(boolean playWhenReady)
    {
    }

    /**
     * These getters let bound callers build command intents for onStartCommand without naming the
     * constants.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
