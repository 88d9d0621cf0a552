/*
 * Runs an Android service that keeps a map of downloaded audio files keyed by URL. It starts
 * separate services to download files and to save, load and update cache files, and it reports
 * results through LocalBroadcastManager broadcasts. The current map and its filename are the
 * central state: switchCache and the loader receiver swap them, and a static registry of maps by
 * filename is filled before a save starts, because the saver intent carries only the name.
 * download raises activeDownloads and puts the service in the foreground. The downloader and
 * updater receivers lower the count, and at zero they save any changes and leave the foreground. A
 * repeated save or load of a file already in flight is dropped, and lastChangeTime against
 * lastSaveTime decides whether a save is needed.
 */
package com.obratix.ostsinetroncintayanghilang;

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
 * Item queries and setters go to the current cacheMap. When cacheMap is null, as it is after
 * onDestroy, they return a neutral value (false, "", CacheItem.empty()) or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Shared by all instances and created lazily by registerCacheMap. Until the first registration
     * it is null, and getCacheMap then returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast. When it is null the
     * forward is skipped.
     */
    private StatusListener statusListener;
    /**
     * Name of the cache file whose save is in flight, or "" when there is none. saveCache drops a
     * second save for this name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or "" when there is none. loadCache drops a
     * repeat request for this name, and the loader's failure results clear it only when they
     * match.
     */
    private String loadingFilename;
    /**
     * Number of downloads started and not yet finished. Each finish path clamps it at zero before
     * saving and leaving the foreground.
     */
    private int activeDownloads = 0;
    /**
     * Time of the last SAVED result from the saver, in milliseconds. It is set when the reply
     * arrives, not when the save starts.
     */
    private long lastSaveTime = 0;
    /**
     * Time of the last item status change or load, in milliseconds. For example, a change at 1600
     * after a save at 1500 makes hasUnsavedChanges true.
     */
    private long lastChangeTime = 0;
    private NotificationManager notificationManager = null;
    /**
     * Created once and reused, so the start notification and every progress update build on the
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * URLs handed to the downloader and not yet finished. It is reset to null, not left empty,
     * once the last URL is removed, and isQueued treats null as empty.
     */
    private Set<String> queuedUrls = null;
    /**
     * Starts as "", which switchCache treats as having no named cache yet.
     */
    private String currentFilename = "";
    /**
     * Name waiting to be loaded once the current save settles. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and loadCache clears it when it starts that load itself.
     */
    private String pendingFilename = "";
    /**
     * Each receiver field is null while unregistered; onCreate registers any that are null, and
     * onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * carrying the path on failure. setCurrentCache and the merge path attach it to any map that
     * becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the delete listener but no status listener; onCreate attaches itemStatusListener
     * before any item can change.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    /**
     * Stamps lastChangeTime first, so any item status change makes hasUnsavedChanges true. It then
     * broadcasts STATUS_CHANGE with the enum name and the URL.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.STATUS", state.name());
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILE", url);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes the entry, and a non-null map
     * replaces any map already registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Used when the last download finishes and in onDestroy; the save always targets the current
     * filename and map.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Flags a cache file as having nothing to merge, under the key "notfound_" plus the filename,
     * so that loadAndMerge skips that name later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // apply() writes the flag in the background.
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, since the intent
     * carries only the name. Null or empty input and a save already running for the same name
     * return without starting anything.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
        // Set before the service starts, so a repeat call in the meantime returns early. A call
        // for a different name replaces the tracked name.
        this.savingFilename = filename;
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current, is registered,
     * and the file is loaded from disk. The LOADED reply calls this again with mergeCurrent true,
     * and the map in use is merged into the registered one only if the loader registered a
     * different object.
     */
    private void setCurrentCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.itemStatusListener;
            registerCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // Reattaching both listeners routes the registered map's events through this service.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.itemStatusListener;
            // Merges only when asked, when a current map exists, and when the two are distinct
            // objects, so a map is never merged into itself.
            if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // The filename changes only after the map is in place, so the receivers' isCurrentCache
        // checks match the new map.
        this.currentFilename = filename;
    }

    /**
     * Both times start at 0, so this is false until the first status change or load.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Posts on the "audio_cache" channel, which onCreate creates on API 26 and later. Ongoing
     * keeps it from being swiped away while downloads run, and only-alert-once keeps progress
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = this.notificationBuilder;
        if (builder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        } else {
            return builder;
        }
        return this.notificationBuilder;
    }

    private void saveFile(String filename) {
        saveCache(filename, this.cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so marking a URL twice leaves one entry.
     */
    private void markQueued(String url) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        this.queuedUrls.add(url);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no specific text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses a plain startService, unlike saves. Results arrive at AudioCacheLoaderReceiver, which
     * matches them against loadingFilename.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // A pending name is dropped once its load starts, so the saver receiver does not load it
        // again.
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * The setters below do nothing when no map is current, for example after onDestroy.
     */
    @Override
    public final void setItemPosition(String url, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, state);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", fromUri);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemPersisted(String url, boolean persisted) {
        if (this.cacheMap != null) {
            this.cacheMap.setPersisted(url, persisted);
        }
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or a
     * download was started. It returns false for a null or empty URL, a null map, or when
     * NetworkUtils reports no network.
     */
    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        if (this.cacheMap != null && url != null && url.length() > 0) {
            // With overwrite false, a recorded file that still exists is reported as
            // ALREADY_IN_CACHE and marked READY. If the file has vanished from disk, the code
            // falls through and downloads it again.
            if (!overwrite && this.cacheMap.hasCachedFile(url)) {
                String cachedPath = this.cacheMap.getCachedPath(url);
                if (new File(cachedPath).exists()) {
                    this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", url);
                    intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH", cachedPath);
                    this.broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // The mkdirs result is ignored; an existing directory is fine.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new name is stored before getCachedPath is read, so TO_PATH points at the
                // new file.
                String fileName = this.cacheMap.createFileName(url);
                this.cacheMap.setFileName(url, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", url);
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH", this.cacheMap.getCachedPath(url));
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is current at the start. The receivers
                // compare this tag with currentFilename to spot downloads that finish after a
                // switch.
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only governs the cache check above; the downloader always
                // receives false here.
                downloadIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.obratix.ostsinetroncintayanghilang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Each download started raises activeDownloads by one and puts the service in the
                // foreground. Only the finish handlers in the receivers lower the count.
                this.activeDownloads++;
                // The notification id matches the one used by progress updates, so those updates
                // replace this notification.
                startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Marked after the start, so a second request for the same URL returns true at the
                // top without another download.
                markQueued(url);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", fromUri);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED reply
     * merges it in and deletes it. Names flagged by markNotFound and the current filename are
     * skipped.
     */
    @Override
    public final void loadAndMerge(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
                intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Carries the failing URL or path in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILE", file);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Switching to the current name does nothing. On the first switch, when there is no current
     * name, the in-memory map is merged into the target. Later switches register and save the old
     * map under its old name, then switch without merging.
     */
    @Override
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            // With no current map, as after onDestroy, only the switch itself happens.
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                registerCacheMap(this.currentFilename, this.cacheMap);
                saveFile(this.currentFilename);
            }
            setCurrentCache(filename, false);
        }
    }

    final boolean isQueued(String url) {
        return this.queuedUrls != null && url != null && this.queuedUrls.contains(url);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Acts only on items in the QUEUED or DOWNLOADING state. The downloader's CANCELLED broadcast,
     * not this method, updates the status and the counts.
     */
    @Override
    public final void cancelDownload(String url) {
        if (this.cacheMap == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = this.cacheMap.getStatus(url);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.obratix.ostsinetroncintayanghilang.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", url);
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the map has a cached file for the URL, even though the file is removed
     * later by FileDeleteTask. The callback then resets the item or reports an error.
     */
    @Override
    public final boolean deleteCache(final String url) {
        if (this.cacheMap != null && url != null && url.length() > 0 && this.cacheMap.hasCachedFile(url)) {
            final String path = this.cacheMap.getCachedPath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setPersisted(url, false);
                                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                this.cacheMap.setPersisted(url, false);
                this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        // A placeholder item instead of null when no map is current.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.containsItem(url);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasCachedFile(url);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String url) {
        // Returns "" rather than null when no map is current.
        return this.cacheMap != null ? this.cacheMap.getCachedPath(url) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for cancelled results.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * The broadcaster is obtained first because every receiver registers on it. The channel is
     * created before any download can call startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. IMPORTANCE_LOW plays no sound, and VISIBILITY_SECRET
        // shows nothing on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // AudioCacheMap.EMPTY is replaced by a fresh map, so status listeners are never attached
        // to that shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.itemStatusListener;
        // Receivers registered through LocalBroadcastManager see only broadcasts sent through it
        // inside this process.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, saverFilter);
                // A save left over from before registration could no longer be matched, so the
                // tracked name is reset.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver != null) {
            return;
        }
        IntentFilter updaterFilter = new IntentFilter("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.SAVED");
        updaterFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.CANCELLED");
        updaterFilter.addAction("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.ERROR");
        updaterFilter.addCategory("android.intent.category.DEFAULT");
        this.updaterReceiver = new AudioCacheUpdaterReceiver();
        if (this.updaterReceiver == null) {
            return;
        }
        this.broadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
    }

    /**
     * Dispatches on the intent action, and every path returns START_NOT_STICKY. A missing FILENAME
     * extra for save or load falls back to the current filename.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.START")) {
            // If the process is killed, the service is not recreated unless new start intents are
            // pending.
            return START_NOT_STICKY;
        }
        if (action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last SAVED result.
            if (!intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.SET_ITEM")) {
            // SET_ITEM needs no handling here.
        } else {
            if (action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI"), intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.OVERWRITE", false), intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", false), intent.getParcelableExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT"));
            } else if (!action.equals("com.obratix.ostsinetroncintayanghilang.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCache(intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are removed first, and saveIfChanged then starts a save of the current map;
     * savingFilename is already "" here, so that save is not blocked. Finally, the listeners are
     * detached and the map is dropped, so manager calls afterwards return neutral values.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each downloader action is handled only for a non-empty URL that belongs to the current cache
     * by tag or is known to the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // Re-adds the URL to the queue so that later finish broadcasts find it queued, then
            // forwards the event as an AudioCache DOWNLOADING broadcast.
            if ("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(url))) {
                    String toPath = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.markQueued(url);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory("android.intent.category.DEFAULT");
                    statusIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI", url);
                    statusIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcaster.sendBroadcast(statusIntent);
                }
            }
            if ("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(url))) {
                    String toPath = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH");
                    // The file is marked persisted before the DOWNLOADED status, so status
                    // listeners see it already on disk.
                    AudioCacheService.this.cacheMap.setPersisted(url, true);
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled autoplay intent is ignored; the download still
                                // counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The count is lowered unless the download was tagged with another cache and
                    // the URL is not queued here. For example, a download from cache "b" that
                    // finishes while "a" is current and the URL was never queued leaves
                    // activeDownloads unchanged.
                    boolean finishDownload = true;
                    if (!isCurrentCache && !AudioCacheService.this.isQueued(url)) {
                        finishDownload = false;
                    }
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(url);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(url, toPath);
                    if (finishDownload) {
                        AudioCacheService.this.activeDownloads--;
                        // When the last download ends, the count is set to zero, changes are
                        // saved, and stopForeground(true) removes the notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!isCurrentCache) {
                    // The download belongs to another cache file, so that file is updated separately.
                    String toPath = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH");
                    // Nothing is handed off unless the cache name, URL and path are all non-empty.
                    if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every incoming extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // so the updater's SAVED reply can still trigger autoplay.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.KEY", url);
                        updateIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.PATH", toPath);
                        // The updater's result returns to AudioCacheUpdaterReceiver, which
                        // broadcasts DOWNLOADED and may lower the count.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(url))) {
                    long progressBytes = intent.getLongExtra("com.obratix.ostsinetroncintayanghilang.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obratix.ostsinetroncintayanghilang.extra.TOTAL_BYTES", 0L);
                    String fileName = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.TO_PATH");
                    if (fileName == null) {
                        fileName = "";
                    } else {
                        // For example, TO_PATH "/cache/a1.mp3" gives "a1.mp3" as the notification
                        // text. A path with neither separator is used whole.
                        int separatorIndex = fileName.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = fileName.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            fileName = fileName.substring(separatorIndex + 1);
                        }
                    }
                    // The notification reuses the foreground id, so each progress update replaces
                    // the download notification.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                return;
            } else if ("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(url))) {
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    // As for DOWNLOADED, the count is lowered only for the current cache or a URL
                    // queued here.
                    if (isCurrentCache || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.obratix.ostsinetroncintayanghilang.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(url))) {
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.ERROR_MESSAGE");
                    // Forwards the downloader's own message when it has one, and otherwise sends
                    // the generic error.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILE", url);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name other than savingFilename. Each of the three outcomes clears
     * that name and then starts the load waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR the
                // changes stay unsaved and the next saveIfChanged tries again.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.obratix.ostsinetroncintayanghilang.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME", filename);
                AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if ("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            } else if ("com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null || AudioCacheService.this.pendingFilename.length() <= 0) {
                    return;
                }
                AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
            }
        }
    }

    /**
     * Handles both plain loads of the current file and merge loads of another file, the second
     * marked by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // A merge reply for the current file is ignored, as is one with no registered map
                // for the name.
                if (intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.MERGE_AND_DELETE", false)) {
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        return;
                    }
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                    if (cacheMap != null) {
                        cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                        cacheMap.statusListener = AudioCacheService.this.itemStatusListener;
                        if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                            // The loaded map absorbs the items of the map in use and then becomes
                            // current under the current filename.
                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                        }
                        AudioCacheService.this.cacheMap = cacheMap;
                        AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                        // The merged source file is deleted, flagged as not found and removed from
                        // the registry, so loadAndMerge will not request it again.
                        File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                        String absolutePath = fileStreamPath.getAbsolutePath();
                        if (fileStreamPath.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    // The result of deleting the merged file is ignored.
                                }
                            }).execute(absolutePath);
                        }
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                            AudioCacheService.cacheMaps.remove(filename);
                        }
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map to the current file.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                    }
                    return;
                } else if (!filename.equals(AudioCacheService.this.currentFilename)) {
                    return;
                } else {
                    // Adopts the loaded map, merging in anything recorded in memory while the load
                    // ran, and stamps a change so the result is saved later.
                    AudioCacheService.this.setCurrentCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else {
                // Failure results clear loadingFilename only when they name it; otherwise it is
                // kept unchanged.
                String newLoadingFilename;
                if ("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        newLoadingFilename = "";
                    } else {
                        newLoadingFilename = AudioCacheService.this.loadingFilename;
                    }
                    AudioCacheService.this.loadingFilename = newLoadingFilename;
                } else if ("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                    // A missing merge source is flagged so loadAndMerge skips it from now on, and
                    // no error is broadcast.
                    if (intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        return;
                    }
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        newLoadingFilename = "";
                    } else {
                        newLoadingFilename = AudioCacheService.this.loadingFilename;
                    }
                    AudioCacheService.this.loadingFilename = newLoadingFilename;
                } else if (!"com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                } else {
                    String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
                    // Merge errors are dropped without a flag, so a later loadAndMerge may request
                    // that file again.
                    if (intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.MERGE_AND_DELETE", false)) {
                        return;
                    }
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        newLoadingFilename = "";
                    } else {
                        newLoadingFilename = AudioCacheService.this.loadingFilename;
                    }
                    AudioCacheService.this.loadingFilename = newLoadingFilename;
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that were tagged with another cache file. Only
     * keys still queued here change the queue and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.PATH");
                // Sends the autoplay intent copied from the downloader's extras; a cancelled
                // intent is ignored.
                if (intent.getBooleanExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.obratix.ostsinetroncintayanghilang.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(key);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                // For a key not queued here, only the DOWNLOADED broadcast is sent, and the count
                // stays unchanged.
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.KEY");
                // A cancel for an empty key or a key not queued here is ignored.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isQueued(key)) {
                    return;
                }
                if (AudioCacheService.this.queuedUrls != null) {
                    AudioCacheService.this.queuedUrls.remove(key);
                    if (AudioCacheService.this.queuedUrls.isEmpty()) {
                        AudioCacheService.this.queuedUrls = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.KEY");
                // Errors for keys not queued here are ignored and send no broadcast.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isQueued(key)) {
                    return;
                }
                if (AudioCacheService.this.queuedUrls != null) {
                    AudioCacheService.this.queuedUrls.remove(key);
                    if (AudioCacheService.this.queuedUrls.isEmpty()) {
                        AudioCacheService.this.queuedUrls = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }
}
