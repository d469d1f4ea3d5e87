/*
 * Presents a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * start-service intents, keeping the seek bar, times and title in step through local broadcasts.
 * An expandable playlist is loaded, expanded and saved by Audio472594_PlaylistManager, which
 * exchanges the Playlist object with this screen through its static setCurrentPlaylist and
 * getCurrentPlaylist. A playlist that is not expandable is built from resource arrays. Both
 * services and the three broadcast receivers are bound or registered in onStart and released in
 * onStop, so a null service is a normal state. Track context menus offer metadata, sharing, sound
 * assignment and cache actions, and the shuffle and repeat modes persist in SharedPreferences.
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
 * Row clicks and long presses arrive here as playlist indexes through the PlaylistAdapter
 * callbacks, and the control bar's buttons arrive through onClick. All three interfaces act on the
 * same playlist and service state.
 */
public class Audio472594 extends AndromoActivity
				implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids for showDialog and removeDialog. The progress dialog's onPrepareDialog
	 * starts the metadata lookup, and the info dialog displays the trackInfo fields that the
	 * lookup fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group while the menu item id
	 * carries the playlist index, so one group constant serves every row. onCreateContextMenu adds
	 * the track info, ringtone, notification, alarm and share groups itself.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE = 19;

	// Request codes for the storage permission, one per sound type
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Extra keys for intents to the audio and cache services. EXTRA_PLAYER_TYPE is sent as 0
	 * everywhere in this class.
	 */
	private static final String EXTRA_TRACK_INDEX =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_PLAYLIST_FILENAME =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME";

	/**
	 * Local broadcasts from the audio service. onStart registers AudioServiceReceiver for these
	 * five actions and onStop unregisters it.
	 */
	private static final String ACTION_STATE_CHANGED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.TRACK_CHANGED";
	private static final String ACTION_PLAYER_ERROR =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.broadcast.ERROR";

	/**
	 * Outcome broadcasts of SetRingtoneService, registered for ringtoneReceiver in onStart
	 * alongside the player actions.
	 */
	private static final String ACTION_RINGTONE_SET =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.ERROR";

	/**
	 * Replies from Audio472594_PlaylistManager, handled by PlaylistManagerReceiver.
	 * PLAYLIST_NOT_LOADED leads to an expansion from resources, and ERROR carries a PlaylistStatus
	 * name in its STATUS extra.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR =
					"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.ERROR";

	private static boolean resumeEnabled = true;
	/**
	 * One checker shared by all instances of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. It stays set after
	 * onServiceDisconnected and onStop, so code checks it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between a connection and its disconnect or onStop. serviceStarted turns
	 * true as soon as a bind is requested, which keeps onStart from binding twice and tells onStop
	 * that unbindService is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	private AudioCacheService cacheService;
	/**
	 * Taken from bindService's return value in onStart, so it is true once the bind is accepted,
	 * while cacheService stays null until the connection arrives. onStop uses it to decide whether
	 * to unbind.
	 */
	private boolean cacheBound;
	private CacheConnectionState cacheState;
	private CacheSyncTask cacheTask;

	/**
	 * Each receiver is non-null exactly while it is registered with the local broadcast manager.
	 * It is created in onStart, then unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The saved preference decides the mode, defaulting to OFF when nothing is stored. The
	 * playlist, service and OFF fallbacks run only when getPrefs returns null, since valueOf
	 * either yields a constant or throws IllegalArgumentException for an unknown stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAY_MODE_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the playback order, defaulting to SEQUENTIAL. The later fallbacks likewise
	 * matter only when no preferences object is returned.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString(PLAY_MODE_PLAYLIST, Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			}
			else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Builds share text through the listening_to format. With a title, the non-empty artist, album
	 * and year go in parentheses, comma separated, and a remote item's uri follows after a space.
	 * Without a title, the uri alone, or an empty string, is formatted. Example: title "Song",
	 * artist "A", no album, year "2001" and remote uri "u" format "Song (A, 2001) u".
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		String trackDescription = "";
		if ((item == null) || (item.title == null) || (item.title.length() == 0)) {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				trackDescription = item.uri;
			}
			description = getString(R.string.listening_to, trackDescription);
		}
		else {
			trackDescription = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			// The parentheses appear only when at least one of the three fields is non-empty, so a
			// bare title stays bare.
			if (hasArtist || hasAlbum || hasYear) {
				trackDescription += " (";
				if (hasArtist) {
					trackDescription += artist;
					if (hasAlbum) {
						trackDescription += ", " + album;
					}
					if (hasYear) {
						trackDescription += ", " + year;
					}
				}
				else if (hasAlbum) {
					trackDescription += album;
					if (hasYear) {
						trackDescription += ", " + year;
					}
				}
				else if (hasYear) {
					trackDescription += year;
				}
				trackDescription += ")";
			}
			if (item.isRemote()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.uri;
			}
			description = getString(R.string.listening_to, trackDescription);
		}
		return description;
	}

	/**
	 * The REQUEST_ code and playlist index of a sound assignment waiting on a permission dialog or
	 * the system settings screen. -1 in both means nothing is pending. They are kept only in
	 * memory, not in the saved instance state.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemId = -1;

	/**
	 * Second step of setting a sound, after write-settings access is confirmed. The pending pair
	 * is stored first because the rationale dialog's listener and onRequestPermissionsResult read
	 * it instead of these parameters. With storage write already granted, the assignment starts at
	 * once and the pair is cleared. Otherwise the request is made, after a rationale dialog when
	 * the platform asks for one.
	 */
	private void requestSetSoundPermission(final int requestCode, final int itemId) {
		pendingPermissionCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// The code passed here is the stored one, so
												// onRequestPermissionsResult sees the same REQUEST_
												// value that was recorded.
												ActivityCompat.requestPermissions(
																Audio472594.this, new String[]{
																				Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingPermissionCode);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingPermissionCode = -1;
												pendingItemId = -1;
												break;
										}
									}
								}, new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										pendingPermissionCode = -1;
										pendingItemId = -1;
									}
								});
			}
			else {
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		}
		else {
			// Maps each request code to its RingtoneManager type. Any other code starts nothing,
			// but the pending pair is still cleared below.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Each request asks for one permission, so only grantResults[0] is checked, and the item comes
	 * from pendingItemId. An empty grantResults, as after an interrupted request, counts as
	 * denied. Afterwards the pending pair is cleared whatever the code or outcome.
	 */
	@Override
	public void onRequestPermissionsResult(
					int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog without a button reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
					  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as its MAX_AGE_MILLISECS extra. The answer comes back as a broadcast:
	 * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an expansion on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.LOAD",
						null, this, Audio472594_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		i.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(i);
	}

	/**
	 * State of the track info dialog, kept in fields so onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across recreation. trackInfoScrollY restores the
	 * description's scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription;
	/**
	 * trackInfoItem is the track whose metadata is being looked up, and it is cleared when the
	 * lookup ends or is cancelled. infoTask is the running lookup, cancelled from the progress
	 * dialog and in onDestroy.
	 */
	AudioItem trackInfoItem;
	InfoLoadTask infoTask;
	/**
	 * The last source that DownloadCallbacks reported with a parse or IO error. A stream whose uri
	 * equals it is shown without a new lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be visible. OK and cancel clear it, and onCreate
	 * turns a restored true into a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Callbacks for tag lookups on assets and local files. onLoaded takes artist, album and year
	 * from the tags, blanks them when the result is null, and always leaves the stream section
	 * empty.
	 */
	private class FileMetadataCallbacks implements MetadataTask.Listener {
		AudioItem item;

		FileMetadataCallbacks(AudioItem item) {
			this.item = item;
		}

		/**
		 * Clearing the task and item first means a later save or prepare sees no lookup in
		 * progress. The dialog removal is posted to the main handler.
		 */
		public void onCancelled() {
			infoTask = null;
			trackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onError(String source, int errorCode) {
		}

		@Override
		public void onLoaded(TrackMetadata trackInfo) {
			// The progress dialog is removed before the track info is shown. A file's tags are shown
			// as they are.
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			infoTask = null;
			trackInfoItem = null;
			// The title always comes from the playlist item, not from the file's tags.
			trackInfoTitle = item.title;
			if(trackInfo != null) {
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = trackInfo.album;
				trackInfoYear = trackInfo.year;
			}
			else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Callbacks for stream metadata lookups. onLoaded forwards to showTrackInfo, which posts its
	 * dialog work to the handler. onError records the reported source in lastBadHtml, which
	 * onPrepareDialog compares with a stream's uri before fetching.
	 */
	private class DownloadCallbacks implements MetadataTask.Listener {

		private AudioItem item;

		DownloadCallbacks(AudioItem item) {
			this.item = item;
		}

		public void onCancelled() {
			infoTask = null;
			trackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onLoaded(TrackMetadata info) {
			showTrackInfo(item, info);
		}

		@Override
		public final void onError(String source, int errorCode) {
			// Only ERROR_PARSE and ERROR_IO record the source in lastBadHtml. Other codes are ignored.
			if(errorCode == MetadataTask.ERROR_PARSE || errorCode == MetadataTask.ERROR_IO) {
				lastBadHtml = source;
			}
		}
	}

	/**
	 * Connection to AudioService, which is read through the binder's serviceReference. On connect
	 * the controls are refreshed, and a paused player of this playlist makes the time blink. The
	 * activity and the service then settle on one playlist object before any pending autoplay
	 * runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshControls();
			if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			// Everything below needs both a playlist and a service. When the playlist arrives
			// later instead, refreshPlaylistView runs the same autoplay step.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service holds a non-empty list that matches this one, the activity adopts
				// the service's instance and points the adapter at it, so both sides work on the
				// same object. A non-empty list that does not match is left alone, and this screen
				// keeps its own.
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						// A zero pending seek and setPlayWhenReady(false) make the next play start
						// at the beginning of the track.
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// A service with no list, or an empty one, receives this playlist and is set
					// up the same way, without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}
				// A track requested through the AutoPlayTrack extra wins over refreshPending.
				// Either one is played once and then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, mergeAndDelete is called with "audio_cache.dat" and selectFile with this
	 * screen's own cache file, both before any other cache call. The cache task then runs again
	 * now that cacheService is available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.selectFile("Audio472594_cache.dat");
			runCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A false cacheBound after an unexpected disconnect also keeps onStop from unbinding
			// again.
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * One of play and pause is visible and the other gone. Playing counts only while the service
	 * holds this playlist, so playback of another list still shows the play button. The buttons
	 * are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Called from CacheSyncTask's background thread. It returns false without a cache service or a
	 * file name, and otherwise checks that a file exists at the path the cache service gives for
	 * the name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
						&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; a null uri counts as not
	 * different.
	 */
	private boolean isDifferentHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Ends a stream lookup. The task state is cleared at once, but every dialog and field update
	 * is posted to the main handler. For streams the artist, album and year sections stay empty,
	 * and the listener figures go into the stream section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String metadata = "";
					// A null result and TrackMetadata.empty() both mean no metadata: only the title
					// is shown.
					if ((info == null) || (info == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
					}
					else {
						// With a description, the title becomes the item title, a blank line, then
						// the description. For example, "Radio" and "Live" show as two lines
						// separated by an empty one.
						String newline = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
											info.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the line separator: online or offline status,
						// current and unique listeners, peak, maximum and bitrate. A non-zero
						// online value counts as online.
						metadata = getString((info.online != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + newline +
										getString(R.string.metadata_current_listeners,
														info.currentListeners, info.uniqueListeners) + newline +
										getString(
														R.string.metadata_peak_listeners,
														info.peakListeners) +
										newline +
										getString(R.string.metadata_max_listeners,
														info.maxListeners) +
										newline +
										getString(R.string.metadata_bitrate,
														info.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = metadata;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Brings the seek bar, times, title and play or pause buttons in line with the service. The
	 * seek bar is looked up again on every call because onStop drops the cached reference, and
	 * nothing is updated when the layout has none. Without a service holding this playlist, every
	 * control is reset to no track.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when none is shown yet or it
					// still reads no_track, so a title set by a broadcast is not overwritten.
					if ((trackTitleView == null) || (statusText == null) ||
									(statusText.equals(getString(R.string.no_track)))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					// The seek bar's max is the duration and its progress the position, both in
					// the units the service returns. -1 from the service means unknown and shows
					// 0:00.
					int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					setTotalTime((time != -1) ? TimeFormat.format(time) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second ticker, which keeps reposting itself while the
						// service reports playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while the
				// service still holds this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// No service, or the service holds another list: the controls reset, blinking
				// stops and the rows are redrawn.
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
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then commits it to the
	 * preference that getRepeatMode reads, so it outlives the activity. A null or empty message,
	 * as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAY_MODE_REPEAT, newMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled
	 * only when hasSameOrder reports that it differs from the local list, or when there is no
	 * local list. The committed preference lets getShuffleMode and later playlists pick up the
	 * order.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder newOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = newOrder;
			if (newOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = ((audioService != null) ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.playbackOrder = newOrder;
			if (newOrder == Playlist.PlaybackOrder.SHUFFLE) {
				if ((playlist != null) ? (!serviceList.hasSameOrder(playlist))
								: true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(newOrder);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAY_MODE_PLAYLIST, newOrder.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF and any other value show the plain repeat icon dimmed. ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, both in the full control color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_repeat_one_black_24dp));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(
									ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL and any unknown order reset the icon and dim it. SHUFFLE only switches to the
	 * full control color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
				default:
					button.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the modes through getShuffleMode and getRepeatMode, so the icons match the stored
	 * preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * View references filled on first use by the setters below. onStop clears trackTitleView and
	 * seekBar so they are looked up again. statusText mirrors the last title set, is saved across
	 * recreation, and is compared with no_track to tell whether a real title is showing.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleView;

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both colors start equal and are replaced by applyThemeColors, which runs in onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int dimmedColor = 0xDFFFFFFF;

	private static final String ANALYTICS_EVENT_TITLE = "Audio";

	private static String getEventName() {
		return ANALYTICS_EVENT_TITLE.toLowerCase() + "_event";
	}

	/**
	 * Label for the sound type, used in failure toasts. Only the three RingtoneManager types are
	 * accepted; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not live, and a ringtone is not being set on a device without phone support.
	 * Each failure shows a long toast and stops. Otherwise the item, the playlist folder and the
	 * type go to SetRingtoneService, which replies by broadcast.
	 */
	private void startSetRingtone(int itemId, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are still allowed on devices without telephony.
		if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_ITEM",
						item);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.SetRingtoneService.RINGTONE_TYPE",
						type);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE makes this false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio472594_activity_title);
	}

	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from an array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent reachability is decided by the shared static checker for the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the system write-settings screen. resultCode is not consulted; access is read
	 * back with canWriteSettings. If access was granted, the remembered request moves on to the
	 * storage permission step; otherwise it is dropped. The superclass still sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1) && (pendingItemId != -1)) {
					requestSetSoundPermission(pendingPermissionCode, pendingItemId);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service only when it holds this playlist;
	 * otherwise they move the local current index and redraw the rows, so a later play starts
	 * there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
									((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(i);
				}
			}
			else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(i);
				}
			}
			else if (v.getId() == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
			else if (v.getId() == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this,
									audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			}
			else if (v.getId() == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (v.getId() == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onStart's receiver registration needs the broadcast manager, so it is fetched here
		// before any start.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio472594_activity_title);

		// The control bar is inflated from a ViewStub. setInflatedId with View.NO_ID keeps the id
		// given in the inflated layout itself.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		// Many methods call recyclerView.getAdapter() without a null check, so the layout must
		// provide this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app title resource, used as fallback share text, is resolved once.
		if (appTitleRes == -1) {
			appTitleRes = AppInfo.getDefaultTitleRes(this);
		}
		boolean refresh;
		// Restores saved state. refresh becomes true when the info dialog was showing or a lookup
		// was pending, and then forces a zero max age in the playlist load below. The keys must
		// match those written by onSaveInstanceState.
		if (savedInstanceState != null) {
			refresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refresh;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				refresh = true;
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
			// A spinner wanted before the menu existed is applied later by onCreateOptionsMenu.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			refresh = false;
		}
		// autoPlayTrack is the row index from the AutoPlayTrack extra, -1 when absent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// While the manager is idle, this screen chooses the source. An expandable track list is
		// loaded from the saved file, and any other list is built from the resource arrays and
		// shown at once. While the manager is loading or expanding, the list arrives later by
		// broadcast, so only the refresh action is prepared and a running expansion gets its
		// spinner.
		if (!Audio472594_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio472594_track_types,
							R.array.Audio472594_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start passes ONE_DAY_MILLISECS, 86,400,000; a restore with track info
				// involved passes 0.
				loadPlaylist(
								(!showingTrackInfo && !refresh)
												? ONE_DAY_MILLISECS : 0L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The key, expand mode, id and modes match those in expandPlaylist, so built and
				// expanded lists describe the same playlist. The id is this class's name, which
				// download-and-play later sends as PLAYLIST_ID.
				builder.key = "Audio472594/playlist_902497_702461_472594";
				builder = builder.addTracks(this,
								R.array.Audio472594_track_files,
								R.array.Audio472594_track_titles,
								R.array.Audio472594_track_descriptions,
								R.array.Audio472594_track_types);
				builder.expandMode = Playlist
								.ExpandMode.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio472594_track_types,
								R.array.Audio472594_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio472594_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the toolbar theme's foreground is used.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs once; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup. removeDialog, unlike
				// dismiss, also drops the managed instance, so the activity does not restore it
				// after recreation.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
			}
			break;
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog and for the
				// scroll position saved in onSaveInstanceState. OK and cancel only clear
				// showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView).setPositiveButton(
												android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															    int whichButton) {
														showingTrackInfo = false;
													}
												}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
			}
			break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	/**
	 * The refresh action is kept only when needRefreshAction is set. Its MenuItem is remembered so
	 * the spinner can be swapped in and out later.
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
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// An expansion started before the menu existed left refreshAnimating set, so the
			// spinner is applied now that the item is known.
			if (refreshAnimating) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels a running metadata lookup and drops the service reference before the superclass
	 * tears down. stopBlinking acts only once the time view has been found.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Items that leave handled false also go to the superclass: the shuffle items always, the
	 * repeat items when there is no playlist, and unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// goto_current_track only shows the no_current_track message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
			}
			break;

			// Refresh stores the scroll position and playback state, then asks the manager to
			// rebuild the list from resources.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share: {
				// The share text is the service's now-playing text plus the item link. Without a
				// track it comes from the list's current item, and if still empty from the app
				// title.
				String song = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(
									getString(R.string.no_track)))) {
						song = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (song.length() > 0) {
							song += " ";
						}
						song += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					song = getTrackDescription(currentItem);
				}
				if (song.length() == 0) {
					song = getString(R.string.listening_to,
									AppInfo.getTitle(this, appTitleRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, song);
				startActivity(sendIntent);
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(i);
				}
			}
			break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the submenu entry that matches each stored mode. Any order other than SEQUENTIAL
	 * checks shuffle_mode_on, and an unexpected repeat mode falls through to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaybackOrder order = getShuffleMode();
				MenuItem orderItem =
								submenu.findItem(
												(order == Playlist.PlaybackOrder.SEQUENTIAL)
																? R.id.shuffle_mode_off
																: R.id.shuffle_mode_on);
				if (orderItem != null) {
					orderItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedRepeat = submenu.findItem(id);
				if (selectedRepeat != null) {
					selectedRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here captures the scroll position and player state each time the screen leaves
		// the foreground.
		savePlaybackState();
		retainedConfig = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields each time it is shown. The title falls back
	 * to track_has_no_title. Each of the five sections hides its heading, divider and text
	 * together when its value is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(
								R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) &&
									(trackInfoTitle.length() > 0))
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View line = trackInfoView.findViewById(R.id.artist_heading);
				View dot = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dot != null) {
						dot.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dot != null) {
						dot.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				line = trackInfoView.findViewById(R.id.album_heading);
				dot = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dot != null) {
						dot.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dot != null) {
						dot.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				line = trackInfoView.findViewById(R.id.year_heading);
				dot = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dot != null) {
						dot.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dot != null) {
						dot.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				dot = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dot != null) {
						dot.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dot != null) {
						dot.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				line = trackInfoView.findViewById(R.id.description_heading);
				dot = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) ||
								(trackInfoDescription.length() == 0)) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dot != null) {
						dot.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dot != null) {
						dot.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out; it is
						// restored only when a description is shown.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(
										R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Opening the progress dialog starts the metadata load for trackInfoItem. A null item
			// (for example, restored after the task had finished) closes the dialog and says so.
			final AudioItem item = trackInfoItem;
			// A live stream is looked up with StreamMetadataTask unless its uri matches
			// lastBadHtml, in which case the dialog shows at once without metadata. Other items
			// use AssetMetadataTask on a file descriptor for assets, and FileMetadataTask on the
			// uri otherwise.
			if (item != null) {
				if (item.source.isLive()) {
					if (isDifferentHtml(item.uri)) {
						trackInfoItem = item;
						DownloadCallbacks old = new DownloadCallbacks(item);
						StreamMetadataTask task = new StreamMetadataTask(old);
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					FileMetadataCallbacks callbacks = new FileMetadataCallbacks(item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask =
										new AssetMetadataTask(callbacks);
						infoTask = assetTask;
						try {
							String assetFilename = item.uri;
							// Assets are opened relative to the playlist folder when it is set.
							// Example: folder "a/b" and uri "x.mp3" open "a/b/x.mp3".
							// A lookup restored before the list has come back has no folder, so the open
							// below fails.
							String assetPath = playlist != null ? playlist.folder : null;
							if ((assetPath != null) && (!"".equals(assetPath))) {
								assetFilename = assetPath + "/" + assetFilename;
							}
							AssetFileDescriptor assetFd =
											getAssets().openFd(assetFilename);
							assetTask.execute(assetFd);
						}
						catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// info dialog is shown with the title only, both posted to the
							// handler.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(callbacks);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio472594.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60 * 60 * 1000;

	/**
	 * The list shown by this screen. It is null until built, loaded or expanded, and is replaced
	 * by the manager's instance or the service's on load and connect.
	 */
	private Playlist playlist;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sets the index locally, then takes the item from the adapter, so nothing plays until the
	 * adapter exists or for an index it lacks. The service receives the playlist and a play intent
	 * with the index, and trackTitleView is cleared so the next title update looks it up again.
	 * Without a service reference, only the local index moves. With one but no binding, the play
	 * intent is reused to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) (adapter.getItem(index)) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				i.putExtra(EXTRA_TRACK_INDEX, index);
				startService(i);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(i, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshControls();
				}
			}
		}
	}

	@Override
	public void onItemClick(int itemId) {
		// Negative ids, such as RecyclerView.NO_POSITION, are ignored.
		if (itemId < 0) {
			return;
		}
		playTrack(itemId);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row, headed by the track title. The ringtone entry
	 * appears only on phone-capable devices, and each sound and share entry can be switched off by
	 * its flag. The last argument tells addCacheAndPlayerItems whether this row is the service's
	 * current track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, itemId, 0,
								R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(GROUP_RINGTONE, itemId, 0,
								R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, itemId, 0,
								R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, itemId, 0,
								R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, itemId, 0,
								R.string.audio_context_menu_share);
			}
			addCacheAndPlayerItems(menu, itemId, item, cacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId));
		}
	}

	/**
	 * The menu item id carries the playlist index and the group carries the action; an id of -1
	 * goes straight to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		int groupId;
		if (itemId != -1) {
			groupId = item.getGroupId();
		}
		else {
			return super.onContextItemSelected(item);
		}
		switch (groupId) {
			// Remembers the track and opens the progress dialog; onPrepareDialog starts the lookup
			// from trackInfoItem.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem realItem = playlist.getItem(itemId);
					if (realItem != null) {
						realItem.source.isLive();
						trackInfoItem = realItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Setting a sound needs write-settings access first, then storage permission. The
			// request code and index are remembered across each dialog.
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_RINGTONE, itemId);
					}
					else {
						requestWriteSettings(REQUEST_RINGTONE, itemId);
					}
				}
				return true;

			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettings(REQUEST_NOTIFICATION, itemId);
					}
				}
				return true;

			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_ALARM, itemId);
					}
					else {
						requestWriteSettings(REQUEST_ALARM, itemId);
					}
				}
				return true;

			// Share sends the track description as plain text. A missing playlist or item gives a
			// long toast instead.
			case GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem realItem = playlist.getItem(itemId);
						if (realItem != null) {
							String text = getTrackDescription(realItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getTitle(this, appTitleRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;

			// Builds a PendingIntent for AudioService's PLAY action carrying the index, the
			// playlist id, the manager's preferences name, the title and a second PendingIntent
			// for the manager's load intent. Each PendingIntent gets a fresh request code from
			// PendingIntentIds.next(), so the system keeps them apart rather than reusing an
			// earlier one. The cache service downloads with it directly when bound, or is started
			// with the DOWNLOAD action and the intent as AUTOPLAY_INTENT.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem realItem = playlist.getItem(itemId);
					if ((realItem != null) && realItem.isCacheable() && !realItem.source.isLive()) {
						int intentId = PendingIntentIds.next();
						Playlist aPlaylist = playlist;
						String title = realItem.title;
						Intent playIntent =
										new Intent(
														"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.PLAY",
														null, this,
														AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (aPlaylist != null) {
							playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_ID",
											aPlaylist.id);
						}
						playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_MANAGER_PREFIX",
										Audio472594_PlaylistManager.getPreferencesName());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TITLE",
											title);
						}
						Intent loadIntent = Audio472594_PlaylistManager.createLoadIntent(this,
										PLAYLIST_FILENAME);
						playIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, PendingIntentIds.next(),
														loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, intentId,
										playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(realItem.uri, false, true,
												pendingIntent);
							}
							else {
								Intent i = new Intent(ACTION_CACHE_DOWNLOAD,
												null, getApplicationContext(),
												AudioCacheService.class);
								i.putExtra(EXTRA_FROM_URI, realItem.uri);
								i.putExtra(EXTRA_AUTOPLAY, true);
								i.putExtra(
												"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT",
												pendingIntent);
								startService(i);
							}
							break;
						}
						Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Queues a download without playback, through the bound service or through a started
			// DOWNLOAD action with autoplay false.
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem realItem = playlist.getItem(itemId);
					if ((realItem != null) && realItem.isCacheable() && !realItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.queueDownload(realItem.uri);
						}
						else {
							Intent i = new Intent(ACTION_CACHE_DOWNLOAD, null,
											getApplicationContext(),
											AudioCacheService.class);
							i.putExtra(EXTRA_FROM_URI, realItem.uri);
							i.putExtra(EXTRA_AUTOPLAY, false);
							startService(i);
						}
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing happens.
			case GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem realItem = playlist.getItem(itemId);
					if (realItem != null) {
						cacheService.cancelDownload(realItem.uri);
						return true;
					}
				}
				return true;

			// Play and resume both send the row's index through playTrack.
			case GROUP_PLAY:
			case GROUP_RESUME:
				playTrack(itemId);
				break;

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case GROUP_PAUSE:
				if ((audioService != null) && (playlist != null)
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
					return true;
				}
				return true;

			case GROUP_STOP:
				if ((audioService != null) && (playlist != null)
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
					return true;
				}
				return true;

			// For the service's current track this seeks to 0 and zeroes the cached progress. For
			// any other row only the cached progress is zeroed, which needs the cache service.
			// Rows are redrawn when either happened.
			case GROUP_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean refresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						refresh = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Deletes the cached download directly when the cache service is bound, otherwise
			// through a started DELETE action.
			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem realItem = playlist.getItem(itemId);
					if (realItem != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(realItem.uri);
						}
						else {
							Intent i = new Intent(
											"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							i.putExtra(EXTRA_FROM_URI, realItem.uri);
							startService(i);
						}
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Coming back from stopped, an expandable list is refreshed according to the manager's last
	 * status. EXPANDED triggers a new expansion and SAVED a load with a one-day max age; any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio472594_PlaylistManager.readStatus(
							this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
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
		// Set when the activity is retained across a configuration change; cleared in onPause.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The lookup item is saved only while a lookup is
	 * pending. The scroll position is read from the live view only while the info dialog is
	 * showing; otherwise onCreate restores it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is bound, not started, with the START action, unless a bind was already
	 * requested. cacheBound records whether the cache bind was accepted. The receivers are
	 * registered once per start, and refreshControls then shows whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent i = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.audio.action.START",
							null, this, AudioService.class);
			i.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_PLAYER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
								filter);
			}
		}
		refreshControls();
	}

	/**
	 * Hands the playlist to the manager for saving unless it is already saving or expanding,
	 * cancels the cache task, unbinds both services and unregisters the receivers. The cached
	 * title view and seek bar are dropped so they are found again after the next start, and the
	 * refresh spinner stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio472594_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStarted guards the unbind because it is set whenever onStart or playTrack
		// requested a bind, even before the connection arrived.
		if (serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means no swatch, so the control bar keeps its color. The foreground,
	 * possibly -1, goes to applyThemeColors.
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
	protected void onUserLeaveHint() {
	}

	private int toolbarColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The control color comes from the swatch, or for -1 from the toolbar theme's foreground; if
	 * that theme cannot be resolved, the previous color stays. The dimmed color starts as the
	 * control color and becomes its dimmed form when the theme resolves. Buttons and time texts
	 * take the control color and both mode indicators take the dimmed one, until updateShuffleIcon
	 * or updateRepeatIcon next brightens an active mode.
	 */
	private void applyThemeColors(int swatchColor) {
		int toolbarThemeResId = 0;
		if (swatchColor == -1) {
			toolbarThemeResId =
							ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context context = ThemeAttrs.themedContext(this,
								toolbarThemeResId);
				int baseTextColor =
								ThemeAttrs.getForegroundColor(
												context);
				controlColor = baseTextColor;
			}
		}
		else {
			controlColor = swatchColor;
		}
		dimmedColor = controlColor;
		toolbarThemeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context context = ThemeAttrs.themedContext(this,
							toolbarThemeResId);
			int dimmedTextColor =
							ThemeAttrs.dimColor(context,
											controlColor);
			dimmedColor = dimmedTextColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}

		TextView currentTimeText =
						(TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(controlColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			indicatorShuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText =
						(TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(controlColor);
		}
	}

	/**
	 * refreshAnimating means a spinner is wanted but not yet shown because the refresh menu item
	 * did not exist. needRefreshAction says whether the refresh item belongs in the menu at all.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * With the menu item known, the spinner replaces its view at once and the flag is cleared;
	 * otherwise the flag stays set for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		boolean startAnimating = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startAnimating = false;
		}
		refreshAnimating = startAnimating;
	}

	/**
	 * Keys in the getPrefs file under which setShuffleMode and setRepeatMode store the enum names.
	 */
	private static final String PLAY_MODE_PLAYLIST = "PLAYLIST_MODE";
	private static final String PLAY_MODE_REPEAT = "REPEAT_MODE";

	private int rotation = -1;

	/**
	 * Request code for the system settings screen. Its answer comes through onActivityResult, not
	 * onRequestPermissionsResult, so it cannot clash with the REQUEST_ codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so this
	 * reports true there.
	 */
	private boolean canWriteSettings() {
		boolean ok;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Remembers the request, then explains why settings access is needed. The positive button
	 * opens the system's write-settings page for this package with WRITE_SETTINGS_REQUEST, and
	 * onActivityResult resumes the request; negative or cancel drops it.
	 */
	private void requestWriteSettings(final int requestCode, final int itemId) {
		pendingPermissionCode = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent =
														new Intent(android.provider.Settings
																		.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse(
														"package:com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona"));
										startActivityForResult(intent,
														WRITE_SETTINGS_REQUEST);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemId = -1;
							}
						});
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * One file name serves load, expand and save, so all three act on the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio472594_playlist.json";

	/**
	 * Ticks the seek bar and current time once a second and reposts itself only while the service
	 * reports playing. It therefore stops by itself on pause or stop, or when the service or seek
	 * bar is gone. A -1 position shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));
					}
					else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The Playlist object reaches the manager through setCurrentPlaylist, not the intent; only
	 * resource ids and the file name travel as extras. The manager is asked to save after
	 * expanding. The refresh animation runs until ACTION_PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio472594_PlaylistManager.class);
		// The builder settings mirror onCreate's, so the expanded list keeps the same key, id and
		// stored modes.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key =
						"Audio472594/playlist_902497_702461_472594";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio472594_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio472594_track_files);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio472594_track_titles);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio472594_track_descriptions);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio472594_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Checks the cache entries against the files and the player. It runs for each new list, and
	 * again once the cache service connects, since the task does nothing without it.
	 */
	private void runCacheTask() {
		// Cancelling the previous task keeps a single sync running. The new task reads the
		// activity's fields through the reference set before execute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter for the first list and swaps later lists into it, then scrolls to the
	 * row stored by savePlaybackState. After the cache sync starts, a pending autoplay index plays
	 * only when the service is stopped, or paused on another list, so current playback is not
	 * interrupted. The index is consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio472594));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's private file, separate from the getPrefs file that
		// holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		runCacheTask();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isServiceList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServiceList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!refreshPending) {
					return;
				}
				boolean isServiceList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServiceList)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Hands a newly loaded list to the service while keeping its place. When the service's list is
	 * not the local one and does not match the new one, nothing is handed over. Otherwise the
	 * service's current index is kept if it still names the current item; else the item is
	 * searched in the new list, by item and then by uri. Example: if index 3 no longer names the
	 * playing item and that item sits at index 5 of the new list, 5 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.equals(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a list, so the new list
				// shows the same playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True when the service holds a list matching this one, whatever the playback state. Controls,
	 * receivers and menus use it as their gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's private
	 * preferences, plus the player state and current index when there is a playlist.
	 * refreshPlaylistView reads listIndex back. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int item = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (item == RecyclerView.NO_POSITION) {
				item = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", item);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioActivity",
						MODE_PRIVATE);
	}

	/**
	 * Hands the current list over through setCurrentPlaylist before the save action is started.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.SAVE",
						null, this, Audio472594_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio472594_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Toggles the current time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			// Nothing toggles before the time view has been looked up. blinkOn holds the
			// visibility for the next tick.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping restores visibility so the time does not stay hidden; nothing happens before the
	 * time view has been found.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkOn = false;

	private LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	private boolean refreshPending;
	/**
	 * Whether the track list needs the playlist manager. It is decided in onCreate from the track
	 * type and file arrays and saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * The app title resource, -1 until onCreate resolves the default. Share text falls back to
	 * listening_to with the app title.
	 */
	int appTitleRes = -1;

	private boolean retainedConfig;

	private LocalBroadcastManager broadcastManager;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the context menu entries; each handler checks its flag again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Row index from the AutoPlayTrack extra. -1 means none, and the first play consumes it.
	 */
	private int autoPlayTrack = -1;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Adopts lists from the playlist manager. LOADED and EXPANDED both apply the stored modes over
	 * the file's values, sync the service, redraw the rows and refresh the icons. LOADED also
	 * saves the list back and refreshes the controls, while EXPANDED stops the spinner even when
	 * no list came back. NOT_LOADED falls back to an expansion, and an ERROR with ERROR_EXPANDING
	 * also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Decided against the old list before it is replaced: the service keeps its own
				// list when the service is missing or holds a different, non-null one.
				if ((audioService == null) || ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loaded = Audio472594_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// The list comes from the manager's static slot, not from the intent. A null
					// there leaves the screen unchanged.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The adopted list, with the modes applied here, goes back to the manager's
					// save action.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if ((audioService != null) && isPlayingCurrentPlaylist()
									&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
				return;
			}
			if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
			}
			if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loaded = Audio472594_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(
								"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException on an unknown status name. Save and
					// load errors change nothing here.
					switch (PlaylistStatus.valueOf(status)) {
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
		}
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is ignored while the service
	 * holds a different list or none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (ACTION_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state name must be a PlaybackState constant, since valueOf throws on any
				// other value and on null. Preparing shows the pause button and zero progress, and
				// Stopped resets and clears a real title. Playing re-reads the position and
				// restarts the ticker through refreshControls, and Paused shows the play button
				// and blinks the time.
				switch (AudioService.PlaybackState.valueOf(state)) {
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
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshControls();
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
				// The rows are redrawn for every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
									"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}
			// Missing or empty text shows no_track. Non-empty text while the service is stopped
			// and a real title is shown blanks the title instead; for example, "Song" arriving
			// after a stop clears it.
			if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(
								"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
									&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// A player error message, when present, replaces the title.
			if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_PLAYER_ERROR.equals(action)) {
				String message = intent.getStringExtra(
								"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Audio472594 activity;

		/**
		 * Runs only with a playlist and a bound cache service, reading the activity's fields from
		 * the worker thread. Entries flagged downloaded are unflagged when their file is gone or
		 * storageReady is false. Entries in state DOWNLOADED but not flagged are flagged when the
		 * file exists, else reset to NONE. With the audio service it also requeues QUEUED
		 * downloads when canDownload allows, stops PLAYING or STREAMING entries that are not the
		 * current track, and marks the current one.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if ((list != null) && (activity.cacheService != null)) {
				boolean storageReady = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
					// current is consulted only together with isServiceList, so while another list
					// plays no row is marked as the current one.
					AudioItem current = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once cancelled, as when runCacheTask replaces the task
					// or onStop cancels it.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(current);
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.source.isLive()) {
										activity.cacheService.queueDownload(track.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
												&& (!isServiceList || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isServiceList && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run, and changed reports
					// whether any entry was rewritten.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is redrawn after cancellation or when no entry changed.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
