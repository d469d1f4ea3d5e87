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
 * <p>Loads, saves and expands playlists on the worker thread of this IntentService. This
 * allows playlists to be loaded and expanded without blocking the calling Activity.</p>
 * 
 * @see android.app.IntentService
 * 
 */
public class Audio472587_PlaylistManager extends IntentService {
	/** Prefix shared by the actions and broadcasts of this service. */
	private static final String ACTION_PREFIX =
		"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager.";

	/** Prefix shared by the extras of this service. */
	private static final String EXTRA_PREFIX =
		"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.PlaylistManager.extra.";

	/**
	 * Actions handled in onHandleIntent. CANCEL is acted on in onStartCommand, because that runs
	 * when the intent arrives rather than after the queued work.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every one of these is sent with CATEGORY_DEFAULT, so a receiver's IntentFilter must list
	 * that category to match.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * EXTRA_FILENAME is used both in requests and in the replies to them.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is kept here so the static isLoading, isSaving and isExpanding can read it
	 * without a running service.
	 */
	private static final String SHARED_PREFERENCES_NAME =
		"com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.Audio472587.PlaylistManager";
	private static final String SHARED_PREFERENCE_STATUS = "STATUS";

	/** Default maximum playlist age in milliseconds (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The loader that is used to load or save the playlist file. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The expander used to expand a loaded playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** The broadcast manager used to send status broadcasts. */
	private LocalBroadcastManager broadcaster;

	/** The flag that is set if the user wants to cancel a loading or expanding operation. */
	private volatile boolean cancelled;

	/**
	 * <p>Instantiate the playlist manager.</p>
	 */
	public Audio472587_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audio472587_PlaylistManager.class.getSimpleName());
	}

	/**
	 * <p>Create an intent to load a playlist using this service.</p>
	 * 
	 * @param	context			The Context that will be performing the request.
	 * @param	filename		The name of the file containing the playlist to load.
	 * 
	 * @return	Intent			An Intent that can be passed to Context.startService()
	 * 							to load the playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets
		// DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * <p>Load the playlist (if it is valid and not too old) called from 
	 * PlaylistManager.onHandleIntent().
	 * 
	 * @param	filename		The filename to load from.
	 * @param	maxAgeMillis	The maximum acceptable age of the playlist binary 
	 * 							data in milliseconds. If the playlist is older it is 
	 * 							ignored. A value of zero or less indicates that the 
	 * 							playlist can be loaded regardless of age.
	 * 
	 * @return	Playlist		The loaded Playlist object if it was loaded successfully, 
	 * 							null if not.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so read time does not add to the age. With timestamp 1000
				// and now 86401000, the age is 86400000 and passes the default limit; one
				// millisecond more gives STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status LOADING, as onHandleIntent
				// set it; a failed one sets ERROR_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					long age = now - loader.lastModified;
					// A negative age (a timestamp after now) counts as stale unless the check is
					// off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before IOException, which it extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * <p>Read the current status from the shared preferences.</p>
	 * 
	 * @param	context			The context containing the activity or service the request 
	 * 							originated from (used to access shared preferences).
	 * 
	 * @return	PlaylistStatus	The current service status, read from the current status 
	 * 							setting in the shared preferences if they are set or 
	 * 							{@link PlaylistStatus#UNKNOWN} if not.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored text is not a constant name; setStatus only stores name().
		if (pref != null && pref.contains(SHARED_PREFERENCE_STATUS)) 
				status = PlaylistStatus.valueOf(pref.getString(
					SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * <p>Get a prefix that can be used to ensure that all actions this service 
	 * responds to are unique.</p>
	 * 
	 * @return	String			A prefix that can be used with your own action strings to 
	 * 							ensure that they are unique to this service. It is formed 
	 * 							from the package name followed by
	 * 							"Audio472587.PlaylistManager." and ends with a dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * <p>Check whether this service is currently expanding.</p>
	 * 
	 * @param	context			Used to access shared preferences before this 
	 * 							service is created.
	 * 
	 * @return	boolean			true if the service is currently expanding the
	 * 							current playlist, false if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>Check whether this service is currently loading.</p>
	 * 
	 * @param	context			Used to access shared preferences before this 
	 * 							service is created.
	 * 
	 * @return	boolean			true if the service is currently loading or
	 * 							expanding the playlist, false if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both isLoading and isSaving.
		return (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>Check whether this service is currently saving.</p>
	 * 
	 * @param	context			Used to access shared preferences before this 
	 * 							service is created.
	 * 
	 * @return	boolean			true if the service is currently saving or
	 * 							expanding the playlist, false if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>Set the playlist that the service works on.</p>
	 * 
	 * @param	playlist		The playlist to use as the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so it outlives any one service instance within the process.
		currentPlaylist = playlist;
	}

	/**
	 * <p>Save the playlist.</p>
	 * 
	 * @param	playlist		The Playlist to save. If null, an error is broadcast.
	 * @param	filename		The filename to save it to. If empty or null, an error
	 * 							is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are both rejected.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling readStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * <p>Set the current service status (both in the shared preferences and in the 
	 * member variable).
	 * 
	 * @param	status			The PlaylistStatus to set the status to.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences pref = 
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(SHARED_PREFERENCE_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * <p>Send a broadcast to indicate that an error has occurred.</p>
	 * 
	 * @param	sourceFile			The name of the source file (i.e. playlist to be 
	 * 								loaded or file to be saved) where operating on the 
	 * 								playlist. May be null, in which case no source file 
	 * 								name will be sent with the broadcast.
	 * @param	sourcePlaylist		The source playlist (i.e. for expansions) where 
	 * 								operating on a loaded playlist. May be null, in which 
	 * 								case no playlist ID will be sent with the broadcast.
	 */
	private void broadcastError(String sourceFile, String sourcePlaylist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last; callers set the error status before calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (sourceFile != null) {
			broadcast.putExtra(EXTRA_FILENAME, sourceFile);
		}
		if (sourcePlaylist != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylist);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * <p>Get the most recently loaded playlist.</p>
	 * 
	 * @return	Playlist	The most recently loaded playlist. The return value
	 * 						may be null if no playlist has been loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent only runs after onCreate, so broadcaster is set by then.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Do not interrupt if the playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only a loader still reading or writing is marked cancelled.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		long maxAge;
		int filesResID, titlesResID, descriptionsResID, trackTypesResID;
		Playlist playlist, expanded;
		Intent broadcast;
		Resources res;
		String[] fileList, titleList, descriptionList, trackTypeList;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load action.
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The loader check catches a cancel that arrived while loading was under way.
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						// Do not load if cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Normal processing
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success; a failed load keeps the previous playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Playlist not loaded
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// From loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand action.
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					// Kept because currentPlaylist is replaced by the result on success, and the
					// error broadcasts still need this ID.
					String playlistID = currentPlaylist.id;
					// Retrieve strings sent by caller.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrives before expansion starts skips it.
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								fileList = res.getStringArray(filesResID);
								titleList = res.getStringArray(titlesResID);
								descriptionList = res.getStringArray(descriptionsResID);
								trackTypeList = res.getStringArray(trackTypesResID);
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.playbackOrder = currentPlaylist.playbackOrder;
								expanded = expander.addTracks(fileList, titleList, 
									descriptionList, trackTypeList).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// A cancelled expander wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						// Update status, loaded playlist and let the AudioService know.
						setStatus(PlaylistStatus.EXPANDED);
						// Runs before currentPlaylist is replaced below; AudioService gets the result.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							// Save the file.
							savePlaylist(expanded, filename);
						}
					} else {
						// Send error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save action.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded, expanded or set. If that is null, ERROR_SAVING
				// is broadcast.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action is handled in onStartCommand().
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so later LOAD or EXPAND intents handled by this instance also
				// report cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy cancels the loader and expander again, except while saving.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is queued here; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
