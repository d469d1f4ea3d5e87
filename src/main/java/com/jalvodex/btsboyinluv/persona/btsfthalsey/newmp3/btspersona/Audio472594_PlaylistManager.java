/*
 * Runs playlist loading, expanding and saving as queued background jobs, handled one at a time,
 * with the intent's action choosing the job. Each job moves a PlaylistStatus that is kept both in
 * a field and in shared preferences, so other components can poll it through readStatus and the
 * is... helpers. Results go out as local broadcasts carrying the filename and playlist id, while
 * the playlist itself is held in the static currentPlaylist, which EXPAND and SAVE read from. A
 * CANCEL intent is caught in onStartCommand on the main thread, ahead of the queue, and flags the
 * running loader or expander so the job in progress ends with a cancelled status.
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

public class Audio472594_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance: an IntentService stops itself once its queue is
	 * empty, and a later expand or save runs on a new instance that must still find the loaded
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent but read and
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472594_PlaylistManager() {
		super("Audio472594_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Don't check last modified time for state saved file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file or an I/O exception, and the loaded
	 * playlist otherwise; every outcome but cancel leaves its own status for onHandleIntent to
	 * broadcast.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			Playlist playlist = null;
			PlaylistStatus error = null;

			try {
				// Taken before the load starts, so time spent reading the file does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();

				// Load in first stage
				loader.load(this, filename);
				// A cancel returns without setting a status; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// With maxAgeMillis at one day (86,400,000) and a file last modified 25 hours ago,
				// age is 90,000,000 and the playlist is STALE; a negative age, meaning a
				// modification time after now, is STALE too.
				final long age = now - loader.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Load in second stage
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first or it could never be reached.
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only the catch blocks set error; playlist is still null there, so the caller treats
			// it as not loaded.
			if (error != null) {
				setStatus(error);
			}

			return playlist;

		} else {
			return null;
		}

	}

	private static final String ACTION_LOAD = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager.broadcast.ERROR";
	
	private static final String SHARED_PREFERENCES_NAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472594.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";

	public static String getPreferencesName() {
		return SHARED_PREFERENCES_NAME+".";
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored yet; callers on any thread see the last value
	 * committed by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_STATUS)) {
			// A stored string that is not a PlaylistStatus name makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private static final String EXTRA_FILENAME = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472594_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
				
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
				
	}

	/**
	 * A null playlist or a null or empty filename ends the save at once with ERROR_SAVING and an
	 * error broadcast; nothing is written.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * commit writes synchronously, so by the time this returns, a readStatus call from another
	 * component already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The status extra is read from the field, so callers must call setStatus before this or the
	 * broadcast reports the previous state.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// TODO Could consider getting status code and setting resource
		// according to status?
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		 // Created here, before any intent reaches onHandleIntent, so every broadcast path can use
		 // it.
		 broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {

				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();

		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Action LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Throw away playlists not loaded or saved in the last 24 hours
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				
				// A missing or empty filename fails before any loader is made, so the cancel check
				// below never runs for it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}

				// Broadcast any error or retrieved playlist
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (playlist != null) {
								if (playlist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// Stored before the broadcast goes out, so a receiver that
									// calls getCurrentPlaylist gets this playlist.
									currentPlaylist = playlist;
									// Return playlistId not actual playlist
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
							} else {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// At this point status is STALE, NOT_FOUND or ERROR_LOADING, as
								// set inside loadPlaylist.
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(broadcastIntent);

							}
						}

				// Action EXPAND
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Takes one read of the shared field, so a load finishing later cannot swap the
				// playlist mid-expansion.
				final Playlist shallowPlaylist = currentPlaylist;
				if (shallowPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String shallowPlaylistId = shallowPlaylist.id;
				Playlist playlist = null;
				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id with no array, so the caller must supply
				// all four.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null filename still passes this check;
				// savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expand shallow playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shallowPlaylist.id);
					return;
				} else if (shallowPlaylist != null) {

					final Resources res = getResources();
					if (res != null) {

						expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.name);

						if (expander != null) {

							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Carry the shallow playlist's repeat and shuffle over to the expanded one
							expander.repeatMode = shallowPlaylist.repeatMode;
							expander.playbackOrder = shallowPlaylist.playbackOrder;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

						}
					}
				}

				// Broadcast any error or retrieved playlist
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, shallowPlaylistId);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is told before the broadcast and before
								// currentPlaylist is replaced.
								AudioService.onPlaylistExpanded(playlist);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, shallowPlaylistId);
							}
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, and its status, SAVING
							// then SAVED or ERROR_SAVING, overwrites EXPANDED.
							if (playlist != null && saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}

				// Action SAVE	
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the playlist is read so pollers using isSavingOrExpanding see SAVING
				// right away; savePlaylist sets it again once the inputs pass its checks.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Save the state of the current playlist
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing, as handled in onStartCommand
			}
			
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
			// the loader or expander while a job is still running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

				}
				if (expander != null) {

					expander.cancel();

				}
				// Asks the service to stop, which leads to onDestroy, which cancels the loader and
				// expander again if they are still running or pending.
				stopSelf();
				
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
