/*
 * Keeps a map from audio uris to downloaded files, runs the downloads, and has separate services
 * save, load and update that map on disk, reporting every step over local broadcasts. A request
 * arrives through the binder or a start intent. download() marks the item QUEUED, starts
 * FileDownloader and raises a foreground notification. The downloader's answers come back to
 * FileDownloaderReceiver, which moves the item's status on; each status change is rebroadcast and
 * stamps lastChangeTime. When the last counted download ends, the map is saved if it changed and
 * the notification is dropped. Maps reach the saver, loader and updater only by file name, through
 * the static registry.
 */
package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance owns the active map in audioCache. Maps for other cache files stay reachable by
 * file name through the static caches registry, which outlives any single service instance.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCacheService extends Service implements CacheConnectionState {
    // Static registry from cache file name to its map, created on first registration and shared by
    // every instance of the service. A map leaves it only through registerCache with a null map or
    // the merge-and-delete path of the loader receiver.
    private static Map<String, AudioCacheMap> caches;
    // savingFile and loadingFile name the save or load in flight; a second request for the same
    // name is dropped and answers for other names are ignored. currentFile names the file
    // audioCache belongs to, where "" means none is chosen yet. When nextFile is non-empty, it is
    // loaded once the running save answers.
    private String savingFile, loadingFile, currentFile = "", nextFile = "";
    // A save is due when the last status change is newer than the start of the last confirmed
    // save; see hasChangedSinceSave. saveStartTime is when the save in flight started.
    private long lastChangeTime, lastSaveTime, saveStartTime;
    // Count of downloads this service handed to FileDownloader and still awaits. Every outcome
    // lowers it and it is clamped at 0, so an extra answer cannot push it negative; reaching 0
    // triggers saveIfChanged and stopForeground.
    private int activeDownloads;
    LocalBroadcastManager broadcaster;
    // Uris whose downloads are still in flight. The set is created lazily and reset to null once
    // emptied, so every reader checks it for null first.
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // The map reports the outcome of its own file deletions here; a success goes out as a DELETED
    // broadcast and a failure as an ERROR broadcast naming the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean deleted) {
            if (deleted) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Built with deleteListener at construction. onCreate adds statusListener, and setCurrentFile
    // or the loader receiver may swap in a registered map.
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);

    private StatusListener externalListener;

    // Attached to whichever map is current. Each status change stamps lastChangeTime, which marks
    // the map as needing a save, then goes out as a STATUS_CHANGE broadcast carrying the enum name
    // and the uri. It is also passed to externalListener when one is set.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.STATUS", status.name());
            intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // A null or empty name does nothing. A non-null map is stored under the name and replaces any
    // earlier one, while a null map removes the entry, so one name maps to at most one map.
    public static void registerCache(final String cacheFilename, AudioCacheMap audioCache) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (audioCache != null) caches.put(cacheFilename, audioCache);
                else caches.remove(cacheFilename);
            }
        }
    }

    // Returns null for a null or empty name, before any registration has happened, or when nothing
    // is registered under the name.
    public static AudioCacheMap getCache(final String cacheFilename) {
        AudioCacheMap audioCache = null;

        if (cacheFilename != null && cacheFilename.length() > 0 && caches != null) {
            audioCache = caches.get(cacheFilename);
        }

        return audioCache;
    }

    // The downloaded file of a uri in any registered cache, or null when none has it.
    static String findDownloaded(final String uri) {
        // The file must still exist on disk, so a map that still flags a file whose copy was
        // removed is passed over. ConcurrentHashMap gives no iteration order, so when several maps
        // hold the uri, any one of their paths may be returned.
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                if (cache.isDownloaded(uri) && new File(cache.getPath(uri)).exists()) return cache.getPath(uri);
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind hands out a fresh ServiceBinder around this instance, so bound clients call
        // the public methods directly on the service.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before any receiver below is registered and before any status
        // change is broadcast.
        broadcaster = LocalBroadcastManager.getInstance(AudioCacheService.this);
        NetworkState.init(AudioCacheService.this);
        // The directory is static, so every map in the registry, including ones built by other
        // instances, resolves paths under the app's private audio_cache folder.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification must name a channel. The "audio_cache" id created here is the
        // one getNotificationBuilder uses for the download notification. Low importance with no
        // lights, vibration or badge keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one, so listeners are
        // never attached to the shared EMPTY object.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        audioCache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy nulls the fields
        // after unregistering, so a new onCreate registers each receiver exactly once.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile start out null; resetting them to "" means no earlier
                // name can block a new save or load or match a stray answer.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind the next time a client
        // binds after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no downloader, saver or loader answer arriving
        // during teardown reaches a half-destroyed service.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before audioCache is nulled below, because startSaver does nothing without a
        // map. The saver it starts runs as its own service and can outlive this one.
        saveIfChanged();

        // The map stays in the static registry after this instance dies, so its listeners are
        // cleared to stop it calling back into the destroyed service.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action is read without a null check, so every start intent has to carry one.
        final String action = intent.getAction();

        // START needs no work beyond onCreate having run; it just brings the service up.
        if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.START")) {
        } else if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
            // With no FILENAME extra, the request applies to the current cache file. If neither is
            // set, startSaver or startLoader receives a null or empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED a save always starts, even when nothing changed. With it,
            // the request is dropped unless a status change is newer than the last confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);

        } else if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT");

            // The intent's OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras pass straight to
            // download(); a missing boolean counts as false.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service to
        // redeliver requests.
        return START_NOT_STICKY;
    }

    // These setters, like the getters further down, go through audioCache and do nothing after
    // onDestroy has cleared it. Any status they change reaches statusListener and its broadcast.
    public final void setProgress(final String key, final int position) {
        if (audioCache != null) audioCache.setProgress(key, position);
    }

    public final void setStatus(final String key, final CacheItem.CacheState status) {
        if (audioCache != null) audioCache.setStatus(key, status);
    }

    public final void setCached(final String key, final boolean cached) {
        if (audioCache != null) audioCache.setDownloaded(key, cached);
    }

    public final void selectFile(final String cacheFilename) {
        // An empty name is ignored, and selecting the file that is already current returns early
        // without saving or loading.
        if (cacheFilename.length() > 0) {
            if (audioCache != null) {
                if (cacheFilename.equals(currentFile)) return;
                // Switching away from a named file registers the old map under its name, starts
                // its save and detaches it. For example, with "a" current, selecting "b" saves
                // "a", then setCurrentFile("b", false) adopts the registered "b" map or starts
                // loading it.
                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, audioCache);

                    saveFile(currentFile);
                    // The old map stays registered, but no longer reports to this service.
                    audioCache.statusListener = null;
                    audioCache.deleteListener = null;
                } else {
                    // With no file chosen yet, the unnamed map's items are carried over:
                    // setCurrentFile merges them into an already registered map for the name.
                    setCurrentFile(cacheFilename, true);
                    return;
                }
            }

            // Also reached when audioCache is null, in which case nothing is saved first.
            setCurrentFile(cacheFilename, false);
        }
    }

    public final void mergeAndDelete(final String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean fileNotFound;
            if (cacheFilename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // Names once marked by markNotFound are never requested again, because their file
                // was already merged and deleted or was missing.
                fileNotFound = settings != null && settings.getBoolean("notfound_" + cacheFilename, false);
            } else fileNotFound = false;

            if (!fileNotFound) {
                // The current file is never merged into itself. This path starts the loader
                // directly rather than through startLoader, so loadingFile is left alone and the
                // loader receiver tells the answer apart by the MERGE_AND_DELETE extra.
                if (!cacheFilename.equals(currentFile)) {
                    Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loader.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", cacheFilename);
                    loader.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.MERGE_AND_DELETE", true);

                    startService(loader);
                }
            }
        }
    }

    public final CacheItem getItem(final String uri) {
        // Once audioCache has been cleared by onDestroy, a CacheItem.empty() result takes the
        // place of null.
        return audioCache != null ? audioCache.getItem(uri) : CacheItem.empty();
    }

    // Same as download() without overwrite or autoplay; returns true if the uri is already
    // pending, already on disk, or newly started.
    public final boolean queueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(final String fromUri) {
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = audioCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a
            // CANCELLED broadcast, which sets the status and lowers activeDownloads in the
            // receiver.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
                cancel.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancel);
            }
        }
    }

    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in flight returns true at once, so repeated requests never start a second
        // download or count it twice.
        boolean pending = isPending(fromUri);
        if (pending) return true;

        if (audioCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A uri flagged as downloaded whose file has gone missing falls through and is
                // downloaded again, as is any uri when overwrite is true.
                if (!overwrite && audioCache.isDownloaded(fromUri)) {
                    String path = audioCache.getPath(fromUri);
                    File file = new File(path);
                    // Nothing is started here, so activeDownloads and pendingDownloads are left
                    // untouched.
                    if (file.exists()) {
                        audioCache.setStatus(fromUri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
                        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);

                        return true;
                    }
                }

                // When offline, the method returns false and the item's status stays as it was.
                if (NetworkState.isConnected()) {
                    audioCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    (new File(audioCache.getDirectory())).mkdirs();
                    // The map decides the target file name and stores it before the intent is
                    // built, so the TO_PATH below and later getPath calls agree on the same file.
                    String cacheKey = audioCache.generateFileName(fromUri);

                    audioCache.setFileName(fromUri, cacheKey);

                    Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH", audioCache.getPath(fromUri));
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", autoplay);
                    // The cache file name that is current now goes with the download, and the
                    // downloader's answers bring it back. If the user has switched files by then,
                    // FileDownloaderReceiver hands the result to the updater for that file.
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUDIO_CACHE_FILENAME", currentFile);
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    download.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.OVERWRITE", false);
                    // A response of type text/html is listed as unacceptable, which keeps an HTML
                    // error or login page from being stored as audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    download.putStringArrayListExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Only a download handed to the downloader raises activeDownloads and shows the
                    // shared download notification with empty text, which progress updates later
                    // fill with the file name.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(download);

                    // Tracking makes isPending true, which blocks duplicate requests and tells the
                    // receivers this download was counted in activeDownloads.
                    trackDownload(fromUri);

                    return true;
                }
            }
        }

        // Reached when the map is gone, the uri is null or empty, or there is no network.
        return false;
    }

    public final boolean deleteDownload(final String fromUri) {
        // Returns false while offline, for an empty uri, or for an item not flagged as downloaded.
        if (audioCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected()) {
            if (audioCache.isDownloaded(fromUri)) {
                final String path = audioCache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    // The file is deleted off the calling thread, so true here means the delete
                    // was started, not that it succeeded; the callback later updates the map and
                    // broadcasts DELETED or the error.
                    if (file.exists()) {
                        // Held here, since onDestroy drops audioCache before a late answer.
                        final AudioCacheMap cache = audioCache;
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean deleted) {
                                if (deleted) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                                    sendDeleted(fromUri, path);
                                } else {
                                    sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                        return true;
                    } else {
                        // The file is already gone, so only the flags are reset and no DELETED
                        // broadcast is sent.
                        audioCache.setDownloaded(fromUri, false);
                        audioCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }

                // True also when the stored path is empty, even though nothing was changed.
                return true;
            }
        }

        return false;
    }

    // isCached asks whether the map holds an entry for the uri at all; isInCache below asks
    // whether that entry is flagged as downloaded.
    public final boolean isCached(final String uri) {
        return audioCache != null && audioCache.hasItem(uri);
    }

    public final boolean isInCache(final String uri) {
        return audioCache != null && audioCache.isDownloaded(uri);
    }

    // The path a cached file of this name has in the cache folder.
    public final String getFilePath(final String fileName) {
        // Before onCreate has set the static directory it is null, and java.io.File then returns
        // the bare file name.
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    public final String getPath(final String uri) {
        return audioCache != null ? audioCache.getPath(uri) : "";
    }

    final boolean isPending(final String fromUri) {
        // Safe to call at any time: a null set or a null uri both give false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void saveFile(String currentFile) {
        // The parameter shadows the currentFile field; the save always uses whichever map is
        // current at the time of the call.
        startSaver(currentFile, audioCache);
    }

    private void saveIfChanged() {
        // Saves the current map under currentFile only when a status change is newer than the last
        // confirmed save; with no current file, startSaver does nothing.
        if (hasChangedSinceSave()) {
            long startTime = System.currentTimeMillis();
            startSaver(currentFile, audioCache);
        }
    }

    // Both times start at 0, so nothing counts as changed until a status change happens. A change
    // in the same millisecond as the start of the save is not seen as newer.
    private boolean hasChangedSinceSave() {
        // For example, a save started at 1000 ms sets lastSaveTime to 1000 when it is confirmed. A
        // change at 1005 ms gives 1005 > 1000, so the next check starts another save.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so the notification posted by download() and every PROGRESS
            // update edit the same builder. setOnlyAlertOnce keeps those updates from alerting
            // again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackDownload(String fromUri) {
        // ArraySet ignores duplicates, so the extra call from the DOWNLOADING receiver for a uri
        // already tracked changes nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for the file already loading is dropped; loadingFile is reset to ""
            // once the load answers LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
            if (!fileName.equals(loadingFile)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", fileName);

                loadingFile = fileName;

                AudioCacheService.this.startService(loader);

                // A load started here satisfies any queued nextFile of the same name, so the saver
                // receiver won't load it again.
                if (fileName.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap audioCache) {
        if (fileName != null && fileName.length() > 0 && audioCache != null) {
            // One save per file name at a time: a repeat request while savingFile still holds the
            // name is dropped until the saver answers.
            if (!fileName.equals(savingFile)) {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Only the file name travels in the intent, so the map is first made reachable
                // under that name through getCache.
                registerCache(fileName, audioCache);
                saver.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", fileName);

                savingFile = fileName;
                // Stamped before the saver starts; the SAVED answer copies it into lastSaveTime,
                // so changes made during the save still count as unsaved.
                saveStartTime = System.currentTimeMillis();

                // ContextCompat uses startForegroundService from API 26 and plain startService
                // below it.
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    private void setCurrentFile(String cacheFilename, boolean save) {
        // Looks the name up in the registry first, so switching back to a file whose map is still
        // registered reuses that map and needs no disk load.
        AudioCacheMap cache = getCache(cacheFilename);
        if (cache == null) {
            // An unregistered name gets a fresh, empty map, registered at once so the loader's
            // answer can be matched to it. The old audioCache is dropped here without a merge,
            // even when save is true.
            audioCache = new AudioCacheMap(deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(cacheFilename, audioCache);
            startLoader(cacheFilename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging happens only when asked and when the maps differ: items of the previous map
            // are merged into the registered one, which then becomes current.
            if (save && audioCache != null && cache != audioCache) {
                cache.merge(audioCache);
            }
            audioCache = cache;
        }
        // currentFile is set last, so the loader and downloader answers check against the new name
        // only after the map is in place.
        currentFile = cacheFilename;
    }

    // Remembers that a cache file is gone so that later merges skip it
    private static void markNotFound(Context context, String fileName) {
        // Writes to the same "AudioCacheService" preferences and "notfound_" key that
        // mergeAndDelete reads. apply() writes to disk asynchronously, but the in-memory value is
        // visible to mergeAndDelete straight away.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // The send helpers build local broadcasts in the AudioCache namespace with CATEGORY_DEFAULT,
    // matching the category the receivers in this class filter on.
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error names no file: FILE is the empty string and no ERROR_MESSAGE is set.
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void sendErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Handles the downloader's answers. Each branch acts only on a non-empty uri that belongs to
    // the current cache file or is already in the current map; the DOWNLOADED branch can also pass
    // the result to the updater.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the file that is current now. If both names
            // are "", for example a download started and answered before any file was selected,
            // they still match and the event counts as current.
            boolean forCurrentAudioCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for another cache file still updates the current map when that
                    // map already holds the uri.
                    if (forCurrentAudioCache || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH");
                        audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Re-tracking here means a download this service did not start itself
                        // still appears as pending.
                        trackDownload(fromUri);

                        Intent downloading = new Intent();
                        downloading.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentAudioCache || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH");
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the item as on disk.
                        audioCache.setDownloaded(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // A PendingIntent that has been cancelled is skipped quietly; the download
                        // still counts as finished.
                        if (intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the uri is removed from the set, because afterwards
                        // isPending would always be false and the count would never drop.
                        boolean isPending = forCurrentAudioCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, toPath);

                        // Only downloads this service counted lower activeDownloads. When it hits
                        // 0 the map is saved if changed, and stopForeground(true) takes the
                        // download notification down with the foreground state.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that file by the updater
                    if (!forCurrentAudioCache) {
                        String toPath = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH");

                        // For example, a download started while "a" was current finishes after a
                        // switch to "b". Unless the map for "b" holds the uri, only the updater
                        // records it in "a", and the uri stays pending until the updater answers.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent update = new Intent("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied over before KEY, PATH and the cache
                                // file name are set explicitly.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            update.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.KEY", fromUri);
                            update.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentAudioCache || audioCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            // The file name for the notification is the text after the last '/',
                            // or else after the last '\'. For "/files/audio_cache/x.mp3" it is
                            // "x.mp3", and a path without either separator is shown whole.
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            fileName = slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
                        }
                        // Missing byte counts default to 0, and the long counts are narrowed to
                        // int for setProgress.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                        // The same id as startForeground, so each update replaces the foreground
                        // notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentAudioCache || audioCache.hasItem(fromUri)) {
                        // Apart from the status change broadcast, no separate cancel broadcast
                        // goes out; the bookkeeping below matches the DOWNLOADED branch.
                        audioCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean isPending = forCurrentAudioCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentAudioCache || audioCache.hasItem(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader goes out in its own ERROR
                        // broadcast; otherwise the generic sendError broadcast is used.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILE", error);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        boolean isPending = forCurrentAudioCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Handles the updater's answers for downloads recorded in a cache file other than the current
    // one; the uri arrives as KEY and the file path as PATH.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.PATH");

                    if (intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Pending here means FileDownloaderReceiver left the uri tracked because the
                    // current map lacked it, so the count is lowered in this receiver instead;
                    // that way no download is counted down twice.
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast whether or not the uri was pending, so listeners
                        // learn of every confirmed update.
                        sendDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast; it only releases the pending uri
            // and its share of activeDownloads.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles the loader's answers. A MERGE_AND_DELETE answer comes from mergeAndDelete; any other
    // answer is matched against currentFile or loadingFile.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                if (loadFileName != null && loadFileName.length() > 0) {
                    boolean mergingAndDeleting = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.MERGE_AND_DELETE", false);
                    if (mergingAndDeleting) {
                        // A merge-and-delete answer acts only for a file that isn't current and
                        // whose map the loader left in the registry; anything else is ignored.
                        if (true && loadFileName != null && loadFileName.length() > 0 && !loadFileName.equals(currentFile)) {
                            AudioCacheMap cache = getCache(loadFileName);
                            if (cache != null) {
                                // The loaded cache takes over the current items, then its file is removed
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    // The loaded map takes over the current items and replaces
                                    // audioCache. It is then registered under the current file
                                    // name, so the next save writes the combined contents there.
                                    if (cache != audioCache && audioCache != null) {
                                        cache.merge(audioCache);
                                    }
                                    audioCache = cache;
                                    registerCache(currentFile, audioCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder. The delete runs asynchronously and its result is
                                // ignored.
                                File cacheFile = getFileStreamPath(loadFileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() { public void onDeleted(final boolean deleted) { } }).execute(cacheFilePath);
                                }
                                // Marked as not found and dropped from the registry, so
                                // mergeAndDelete skips this name from now on and getCache no
                                // longer returns its map.
                                markNotFound(AudioCacheService.this, loadFileName);
                                if (loadFileName != null && loadFileName.length() > 0 && caches != null) caches.remove(loadFileName);

                                // Stamping the change time makes hasChangedSinceSave true, so the
                                // merged items are saved on the next save-if-changed.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(loadFileName);
                            }
                        }
                    } else {
                        // A normal load counts only for the file that is still current; an answer
                        // for a file the user has already left is ignored.
                        if (loadFileName.equals(currentFile)) {
                            // Adopts the map registered under the name and, if it differs from the
                            // one in use, merges the in-use items into it, so downloads made
                            // during the load survive.
                            AudioCacheService.this.setCurrentFile(loadFileName, true);

                            if (loadFileName.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(loadFileName);

                            loadingFile = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported; answers for other names are ignored.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(loadingFile)) {
                    sendCancelled(loadFileName);
                    loadingFile = "";
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                boolean mergingAndDeleting = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.MERGE_AND_DELETE", false);
                // For a merge the missing file is just recorded; a normal load that finds no file
                // reports an error and frees loadingFile.
                if (mergingAndDeleting) {
                    markNotFound(AudioCacheService.this, loadFileName);
                } else {
                    if (loadFileName != null && loadFileName.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                boolean mergingAndDeleting = intent.getBooleanExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without a broadcast.
                if (!mergingAndDeleting) {
                    if (loadFileName != null && loadFileName.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Handles the saver's answers. Each one is matched against savingFile, and each outcome clears
    // it and then starts any queued nextFile load, so a load waits for the save.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                // Answers for a name other than savingFile are ignored, so a late answer from an
                // older save changes nothing.
                if (savedFileName != null && savedFileName.equals(savingFile)) {
                    // Marks the cache as saved for hasChangedSinceSave, as of the save's start:
                    // changes made while it was in flight may have missed the file.
                    lastSaveTime = saveStartTime;

                    // Listeners get a SAVED broadcast naming the file only after lastSaveTime is
                    // updated.
                    Intent saved = new Intent();
                    saved.setAction("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME", savedFileName);
                    broadcaster.sendBroadcast(saved);

                    savingFile = "";

                    // Starting nextFile only after savingFile is cleared lets a following save of
                    // any file start without waiting.
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);

                        nextFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the map still counts as changed
            // and the next save-if-changed tries again.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFile)) {
                    sendCancelled(savedFileName);
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);

                        nextFile = "";
                    }
                }
            }

            // A failed save, like a cancelled one, leaves lastSaveTime alone, and listeners get
            // the generic error with no file name.
            if ("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFileName = intent.getStringExtra("com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFile)) {
                    sendError();
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);

                        nextFile = "";
                    }
                }
            }
        }
    }
}
