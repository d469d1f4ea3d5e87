/*
 * Handles playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and also in a private SharedPreferences file, so the static
 * helpers can read the state from any ContextWrapper without the service instance. The loaded or
 * expanded playlist is kept in a static field shared with callers and is also passed to
 * AudioService. A cancel request is caught in onStartCommand on the main thread, which flags and
 * cancels the busy loader or expander while onHandleIntent runs, then stops the service.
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

public class Audio472595_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot; getStatus and setStatus drop that last character to name the
	 * preferences file, so both must use the same expression to reach the same file.
	 */
	private static final String CAT_PRFX_PL_MGR =
		"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.";

	/**
	 * Action names start intents to onHandleIntent and onStartCommand, broadcast names are sent
	 * through LocalBroadcastManager, and extra keys label values in both; receivers and senders
	 * must match these strings exactly.
	 */
	private static final class Constants {
		static final String ACTION_LOAD =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.LOAD";
		static final String ACTION_EXPAND =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.EXPAND";
		static final String ACTION_SAVE =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.SAVE";
		static final String ACTION_CANCEL =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.action.CANCEL";
		static final String BROADCAST_PLAYLIST_SAVED =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String BROADCAST_ERROR =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.ERROR";
		static final String BROADCAST_PLAYLIST_LOADED =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String EXTRA_FILENAME =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILENAME";
		static final String EXTRA_MAX_AGE_MILLISECS =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String EXTRA_STATUS =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.STATUS";
		static final String EXTRA_PLAYLIST_ID =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.PLAYLIST_ID";
		static final String EXTRA_FILES_RES_ID =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.FILES_RES_ID";
		static final String EXTRA_TITLES_RES_ID =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TITLES_RES_ID";
		static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		 * Key under which setStatus stores the enum name and getStatus reads it back.
		 */
		static final String PREFS_KEY_STATUS = "STATUS";
	}

	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the failure status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; the load and expand branches check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Null until onCreate runs.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives each service instance; a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio472595_PlaylistManager() {
		super(Audio472595_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit load intent; a max age of 0 turns off the staleness test in loadPlaylist,
	 * whereas an intent without the extra gets one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(Constants.ACTION_LOAD,
										 null,
										 context,
										 Audio472595_PlaylistManager.class);
		intent.putExtra(Constants.EXTRA_FILENAME, fileName);
		intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Every case but the
	 * cancel also sets a status.
	 */
	private Playlist loadPlaylist(final String fileName,
								  final long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				// With maxAgeMillisecs of 86400000 (one day) and a file last modified two days
				// before now, age is 172800000, over the limit, so the result is STALE; a negative
				// age, from a modification time after now, is also STALE.
				long age = now - loader.lastModified;
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a complete load within the age limit reaches here; AudioService hears of it
				// before onHandleIntent stores it as currentPlaylist and broadcasts.
				ret = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted status rather than the field, so any component can query it; it is
	 * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(getActionPrefix().
											 substring(0, getActionPrefix().length() - 1),
										 Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Constants.PREFS_KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(Constants.PREFS_KEY_STATUS,
														 PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Returns the prefix with its trailing dot, from which the preferences file name is derived.
	 */
	public static String getActionPrefix() {
		return CAT_PRFX_PL_MGR;
	}

	static void setCurrentPlaylist(final Playlist trackList) {
		currentPlaylist = trackList;
	}

	/**
	 * A missing playlist or a null or empty name is reported as ERROR_SAVING with an error
	 * broadcast before any file work.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so that onDestroy sees the SAVING status and leaves
		// this save running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				// SAVED is written before the broadcast, so a receiver that calls getStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Constants.EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(intent);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously on the calling thread, here the worker thread, so the stored
	 * value is current before the next step broadcasts.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().
																 substring(0, getActionPrefix().length() - 1),
															 Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Constants.PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Constants.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers compare the stored status, so after a run finishes or fails they return false
	 * until a new run sets LOADING, SAVING or EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a busy loader unless a save is in progress, and cancel a
		// busy expansion.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time, so load, expand
		// and save never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Constants.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS,
																 DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName,
													   maxAgeMillisecs);
				Intent broadcast;
				// Cancellation is tested first because loadPlaylist returns null without setting a
				// status on cancel; the cancel flag, a cancelled loader or a cancelled expander
				// each count.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(Constants.EXTRA_FILENAME, fileName);
						broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					broadcast = new Intent();
					broadcast.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(Constants.EXTRA_STATUS, status.name());
					broadcast.putExtra(Constants.EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (Constants.ACTION_EXPAND.equals(action)) {
				// Expansion builds a new playlist from currentPlaylist plus four parallel string
				// arrays named by resource IDs in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId =
					intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
				final int descsResId =
					intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName =
					intent.getStringExtra(Constants.EXTRA_FILENAME);
				// Only an empty name turns saving off; a null name with the flag set reaches
				// savePlaylist, which then sets ERROR_SAVING and broadcasts an error.
				final boolean saveAfterExpanding =
					!"".equals(fileName) &&
					intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING,
										   false);
				Playlist expanded = null;
				// A cancel that arrived before this point stops the expansion with
				// CANCELLED_EXPANDING before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
																playlist.name);
						if (expander != null) {
							final String[] fileNames =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// Copies the source settings so the expanded playlist keeps its repeat
							// and shuffle.
							expander.repeatMode = playlist.repeatMode;
							expander.playbackOrder = playlist.playbackOrder;
							expanded =
								expander.
									addTracks(fileNames,
											   titles,
											   descriptions,
											   trackTypes).
									build();
						}
					}
				}
				// Cancellation is checked before the result because a cancelled expander may still
				// have returned a playlist; a null result without cancellation is ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced with it.
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcast;
					if (expanded != null) {
						broadcast = new Intent();
						broadcast.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID,
										   expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Constants.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and sets ERROR_SAVING if no playlist is current
				// or the name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
							 intent.getStringExtra(Constants.EXTRA_FILENAME));
			} else if (Constants.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startID) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel intent is still passed to super and later reaches onHandleIntent, where
			// it does nothing; stopSelf leads to onDestroy, which cancels any remaining work.
			if (Constants.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
}
