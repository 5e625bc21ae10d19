/*
 * Keeps an in-memory map of cached audio items, downloads items into it, and loads and saves that
 * map by starting helper services and reacting to their local broadcasts. Callers reach it through
 * the AudioCacheApi methods over a LocalBinder, or by sending actions to onStartCommand. download
 * starts FileDownloader, loadFile starts AudioCacheLoader and startSaving starts AudioCacheSaver,
 * and one of the four inner receivers handles each helper's reply. A static registry from file
 * name to map is shared with those helpers: a map is registered before a save starts and looked up
 * after a load ends. A count of active downloads and a set of pending URLs decide when the
 * foreground notification is removed and the map is saved.
 */
package com.lordezo.kursi;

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
 * broadcastManager is assigned only in onCreate, so every broadcast helper and the status listener
 * need the service to have been created before they run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Used both to create the channel in onCreate and to build the download notification, so the
     * two must keep the same id.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so it outlives any one service instance and is shared with code that looks maps up
     * by file name. It is created lazily on the first put and stays null until then. A
     * ConcurrentHashMap accepts no null keys or values, which is why putCacheMap checks both
     * before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the map in use belongs to, or empty when none is chosen. Downloads
     * are tagged with it, and the receivers compare incoming names to it to decide whether a
     * broadcast belongs to the map in use.
     */
    String currentFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the load in flight. loadFile refuses a second request for the same name, and the
     * loader receiver clears the field on LOADED for the current file, CANCELLED, FILE_NOT_FOUND
     * and ERROR. It is null until onCreate sets it to empty.
     */
    private String loaderFileName;
    /**
     * A load deferred until the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for the matching save, and loadFile clears it once the load has been
     * started.
     */
    private String queuedLoadFile = "";
    /**
     * Name of the save in flight, empty when none. startSaving refuses another save of the same
     * name, and only saver broadcasts carrying this name are acted on.
     */
    private String savingFileName;
    /**
     * Raised once for each foreground start in download and lowered by terminal downloader or
     * updater broadcasts for tracked URLs. It is clamped at zero, and reaching zero triggers a
     * save if anything changed, then removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Stamped by every item status change and by each completed load, in wall-clock milliseconds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A save for a different file started while another runs replaces both this value and
     * savingFileName, so only the later save's SAVED broadcast is matched.
     */
    private long saveStartTime;
    /**
     * Optional second listener that gets each status change after the local broadcast has gone
     * out; when null it is skipped.
     */
    private StatusListener statusListener;
    /**
     * URLs whose download this service started or saw reported as downloading. It is created on
     * first add and reset to null whenever it empties, so every reader checks it for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Each receiver is non-null only while registered: onCreate registers those that are null, and
     * onDestroy unregisters them and nulls them again.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Also the size of the initial cacheMap field.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, so
     * putCacheMap("a", null) after putCacheMap("a", m) leaves no map for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (null != cacheMap) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has ever been registered, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Reads the flag "notfound_" plus the filename from the private "AudioCacheService"
     * preferences and defaults to false. filename must not be null, since its length is read
     * first; an empty name returns false without touching preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        int length = filename.length();
        boolean result = false;

        if (length > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (null != prefs) {
                result = prefs.getBoolean("notfound_".concat(filename), false);
            }
        }

        return result;
    }

    /**
     * Sets the same flag that isMarkedNotFound reads. apply() writes to disk in the background,
     * but the in-memory preferences reflect the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the map in use under currentFileName only when a status change or load is newer than
     * the last confirmed save; startSaving ignores an empty currentFileName.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is still in flight. Only
     * the filename travels in the intent, so the map is first placed in the shared registry under
     * that name.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (null != filename && filename.length() > 0 && null != cacheMap && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();

            // Starting it as a foreground service allows the save to begin while the app is in the
            // background on newer platform versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call counts one more download, but startForeground always uses the same id, so any
     * number of concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent by download when the item is already marked downloaded and its file exists, so no
     * download is started.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FROM_URI", url);
        intent.putExtra("com.lordezo.kursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete, both from deleteItem's callback and from the map's own
     * deletion listener.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FROM_URI", url);
        intent.putExtra("com.lordezo.kursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FROM_URI", url);
        intent.putExtra("com.lordezo.kursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, which is how receivers can tell it from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds whatever name the caller passes: the URL for download and delete failures.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lordezo.kursi.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so the FILENAME extra alone does not say which
     * operation ended.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.lordezo.kursi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // lastSaveTime is set only when the saver confirms SAVED, to the time that save started, so
        // a save still in flight leaves this true and a change made while it ran stays unsaved. A
        // change in the same millisecond as the start of a confirmed save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False when nothing is pending (the set is null) or the URL is null.
     */
    final boolean isPending(String url) {
        return null != pendingUrls && null != url && pendingUrls.contains(url);
    }

    /**
     * Built once and reused. Later calls to setContentText and setProgress change this single
     * builder, so text and progress carry over from one build to the next until they are set
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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

    /**
     * The ArraySet keeps one entry per URL, so adding a URL already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * When nothing is registered under filename, an empty map replaces the one in use without any
     * merge, is registered, and a load is started. Otherwise the registered map is rewired to this
     * service's listeners and becomes current. For example, with map A in use and map B
     * registered, passing true calls B.mergeFrom(A) and then makes B current.
     */
    final void switchToCache(String filename, boolean mergeAndReplace) {
        AudioCacheMap loadedMap = getCacheMap(filename);

        if (null == loadedMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            loadedMap.mapListener = mapListener;
            loadedMap.statusListener = statusChangeListener;

            // The merge is skipped when there is no map in use, or when the registered map is
            // already that map, so a map is never merged into itself.
            if (mergeAndReplace && null != cacheMap && loadedMap != cacheMap) {
                loadedMap.mergeFrom(cacheMap);
            }

            cacheMap = loadedMap;
        }

        // Set last. The LOADED receiver accepts a plain load only for this name, so the load
        // started above is taken up when it finishes.
        currentFileName = filename;
    }

    /**
     * Refuses a null or empty name and a name already being loaded. Before onCreate,
     * loaderFileName is null and never equals a name, so the request goes through.
     */
    final void loadFile(String filename) {
        if (null != filename && filename.length() > 0 && !filename.equals(loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
            loaderFileName = filename;
            startService(intent);

            // A load that was queued behind a save is no longer queued once it has been started
            // here.
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Always saves the map in use, whatever name is given; a null or empty name from SAVE_CACHE is
     * ignored by startSaving.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Turns deletions reported by the map into broadcasts; a failure reports the URI as the
     * error's file.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set when this map
     * is built. Declared before it, the map would receive null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Handed to every map that becomes current, so each item status change in any of them passes
     * through here.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.ItemStatus status) {
            // Stamped before broadcasting, so a save triggered by a listener of the broadcast
            // already sees the change.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.lordezo.kursi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordezo.kursi.extra.STATUS", status.name());
            intent.putExtra("com.lordezo.kursi.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (null != statusListener) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

// Implementation of AudioCacheApi

    public final String getCacheDirectory() {
        // This getter and the ones below fall back to an empty value when cacheMap is null, which
        // happens after onDestroy has run.
        return (cacheMap != null)
                ? cacheMap.getDirectory()
                : "";
    }

    public final CacheItem getItem(String url) {
        return (cacheMap != null)
                ? cacheMap.getItem(url)
                : CacheItem.empty();
    }

    public final String getItemFileName(String url) {
        return (cacheMap != null)
                ? cacheMap.getFileName(url)
                : "";
    }

    public final String getItemPath(String url) {
        return (cacheMap != null)
                ? cacheMap.getPath(url)
                : "";
    }

    public final boolean isItemCached(String url) {
        return (cacheMap != null) && cacheMap.isCached(url);
    }

    public final boolean isItemDownloaded(String url) {
        return (cacheMap != null) && cacheMap.isDownloaded(url);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was started. It returns false for a null or empty URL, when there is no map, or
     * when the device is offline.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A second request for a pending URL returns true without starting another download or
        // raising the count.
        if (isPending(url)) {
            result = true;
        } else {
            if (null != cacheMap && null != url && url.length() > 0) {
                // The shortcut needs the file to exist on disk as well. An item marked downloaded
                // whose file is gone falls through and is fetched again.
                if (!overwrite && cacheMap.isDownloaded(url)) {
                    String path = cacheMap.getPath(url);
                    File file = new File(path);

                    if (file.exists()) {
                        cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                        broadcastAlreadyInCache(url, path);
                        result = true;
                    }
                }

                // When offline the item's status is left unchanged and false is returned.
                if (!result && NetworkUtil.isOnline()) {
                    cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);
                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();
                    // A fresh file name is generated and stored before getPath is read below, so
                    // TO_PATH points to the new name.
                    String filename = cacheMap.generateFileName(url);
                    cacheMap.setFileName(url, filename);
                    Intent fileIntent = new Intent(this, FileDownloader.class);
                    fileIntent.putExtra("com.lordezo.kursi.extra.FROM_URI", url);
                    fileIntent.putExtra("com.lordezo.kursi.extra.TO_PATH", cacheMap.getPath(url));
                    fileIntent.putExtra("com.lordezo.kursi.extra.ACCEPT_HEADER", "audio/*");
                    fileIntent.putExtra("com.lordezo.kursi.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file in use now, so its broadcasts can be
                    // matched even after the service has switched to another file.
                    fileIntent.putExtra("com.lordezo.kursi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    fileIntent.putExtra("com.lordezo.kursi.extra.TIMESTAMP", System.currentTimeMillis());

                    if (null != autoplayIntent) {
                        fileIntent.putExtra("com.lordezo.kursi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is told not to overwrite whatever the argument was; the
                    // overwrite argument only decides whether the existing-file shortcut above is
                    // skipped.
                    fileIntent.putExtra("com.lordezo.kursi.extra.OVERWRITE", false);

                    // text/html responses are listed as unacceptable to the downloader.
                    ArrayList<String> unacceptableMimes = new ArrayList<>();
                    unacceptableMimes.add("text/html");
                    fileIntent.putStringArrayListExtra("com.lordezo.kursi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                    // The notification is built with the same id that progress updates later
                    // replace in place, and only here, where a terminal broadcast will follow.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(fileIntent);

                    result = true;
                    // From here on, the terminal broadcasts for this URL lower activeDownloads.
                    addPendingUrl(url);
                }
            }
        }

        return result;
    }

    /**
     * Plain request: no overwrite, no autoplay, no intent to fire.
     */
    public final boolean requestDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false, doing nothing, for a null or empty URL, when there is no map, when offline,
     * or when the item is not marked downloaded. Otherwise it returns true, even when the stored
     * path is empty and nothing is done.
     */
    public final boolean deleteItem(String url) {
        if (null == cacheMap
                || null == url
                || 0 == url.length()
                || !NetworkUtil.isOnline()
                || !cacheMap.isDownloaded(url)) {
            return false;
        }

        String path = cacheMap.getPath(url);

        if (null != path && path.length() > 0) {
            File file = new File(path);

            // If file doesn't exist in cache folder, mark as deleted anyway
            if (!file.exists()) {
                // This branch updates the map at once and sends no DELETED broadcast.
                cacheMap.setPersisted(url, false);
                cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
            } else {
                // The delete runs in the background. The callback reads cacheMap when it runs, so
                // the update lands on whichever map is current at that moment.
                FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setPersisted(url, false);
                                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                );
                deleteTask.execute(path);
            }
        }

        return true;
    }

    /**
     * This setter and the three below do nothing when cacheMap is null.
     */
    public final void setItemPersisted(String url, boolean persisted) {
        if (null != cacheMap) {
            cacheMap.setPersisted(url, persisted);
        }
    }

    public final void setItemPriority(String url, int priority) {
        if (null != cacheMap) {
            cacheMap.setPriority(url, priority);
        }
    }

    public final void setItemPriorityAndStatus(String url, int priority, CacheItem.ItemStatus status) {
        if (null != cacheMap) {
            cacheMap.setPriorityAndStatus(url, priority, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.ItemStatus status) {
        if (null != cacheMap) {
            cacheMap.setStatus(url, status);
        }
    }

// End of implementation of AudioCacheApi

// Overrides for Service

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before any receiver below is registered, since every
        // registration goes through it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map. This replaces it only when it is null or is
        // the shared AudioCacheMap.defaultMap.
        if (null == cacheMap || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        // The initializer passed only the map listener, so the status listener is wired here.
        cacheMap.statusListener = statusChangeListener;

        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.lordezo.kursi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lordezo.kursi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lordezo.kursi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lordezo.kursi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lordezo.kursi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.lordezo.kursi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lordezo.kursi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lordezo.kursi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset together with registration, so no save is treated as in flight when the
            // service starts listening.
            savingFileName = "";
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.lordezo.kursi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lordezo.kursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lordezo.kursi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lordezo.kursi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Likewise, no load is treated as in flight.
            loaderFileName = "";
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.lordezo.kursi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lordezo.kursi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lordezo.kursi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance never receives that
     * save's reply.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset to empty, so an earlier save of the same file still
        // running does not block this one.
        saveIfChanged();

        if (null != cacheMap) {
            // The map may stay in the static registry after a save, so its links to this service
            // are cut before the service goes away.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * START is a no-op that only makes sure the service is running. Return values of download and
     * deleteItem are dropped here. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;

        switch (action) {
            case "com.lordezo.kursi.AudioCache.action.START":
                break;

            case "com.lordezo.kursi.AudioCache.action.DOWNLOAD":
                download(
                        intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI"),
                        intent.getBooleanExtra("com.lordezo.kursi.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.lordezo.kursi.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.lordezo.kursi.extra.AUTOPLAY_INTENT")
                );
                break;

            case "com.lordezo.kursi.AudioCache.action.DELETE":
                deleteItem(intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI"));
                break;

            case "com.lordezo.kursi.AudioCache.action.SAVE_CACHE":
                filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                // An empty or missing name falls back to the current cache file, when there is
                // one.
                if ((null == filename || filename.length() == 0)
                        && null != currentFileName && currentFileName.length() > 0) {
                    filename = currentFileName;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.lordezo.kursi.extra.ONLY_IF_CHANGED", false);

                // With ONLY_IF_CHANGED set, a save happens only if a change is newer than the last
                // confirmed save; for example, lastChangeTime 5000 and lastSaveTime 5000 skip it.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveFile(filename);
                }
                break;

            case "com.lordezo.kursi.AudioCache.action.LOAD_CACHE":
                filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                // Same fallback as SAVE_CACHE.
                if ((null == filename || filename.length() == 0)
                        && null != currentFileName && currentFileName.length() > 0) {
                    filename = currentFileName;
                }

                loadFile(filename);
                break;

            case "com.lordezo.kursi.AudioCache.action.SET_ITEM":
                // We don't implement these in the AudioCacheService
                break;
        }

        return Service.START_NOT_STICKY;
    }

// End of overrides

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lordezo.kursi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = null != filename && filename.equals(currentFileName);

            if ("com.lordezo.kursi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI");

                // The URL is added to pending even if another caller started this download, so its
                // terminal broadcast will lower the count; the clamp at zero keeps the count from
                // going negative.
                if (null != url && url.length() > 0 && (isCurrentFile || cacheMap.isCached(url))) {
                    String path = intent.getStringExtra("com.lordezo.kursi.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingUrl(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lordezo.kursi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lordezo.kursi.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.lordezo.kursi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.lordezo.kursi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI");

                if (null != url && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isCached(url)) {
                        String path = intent.getStringExtra("com.lordezo.kursi.extra.TO_PATH");
                        // Marks the item persisted and downloaded in the map in use before the
                        // autoplay intent fires.
                        cacheMap.setPersisted(url, true);
                        cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lordezo.kursi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.kursi.extra.AUTOPLAY_INTENT");

                            if (null != autoplayIntent) {
                                try {
                                    // A cancelled PendingIntent just means no autoplay; the
                                    // download still counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL leaves the pending set, because removing it changes
                        // what isPending returns.
                        boolean adjustDownloadCount = isCurrentFile || isPending(url);

                        if (null != pendingUrls) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, path);

                        if (adjustDownloadCount) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // true also removes the shared notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache file, so AudioCacheUpdater records it
                    // there. If the URL was also in the current map, the block above has already
                    // removed it from pending and lowered the count, so the updater's reply then
                    // only broadcasts DOWNLOADED again.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.lordezo.kursi.extra.TO_PATH");

                        if (null != filename && !filename.isEmpty()
                                && null != url && !url.isEmpty()
                                && null != path && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.lordezo.kursi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (null != intent) {
                                // All downloader extras, including autoplay, are copied, and the
                                // explicit extras after this replace any copied values with the
                                // same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.lordezo.kursi.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lordezo.kursi.extra.KEY", url);
                            updaterIntent.putExtra("com.lordezo.kursi.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.lordezo.kursi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI");

                // Progress changes only the notification, never item status.
                if (null != url && url.length() > 0 && (isCurrentFile || cacheMap.isCached(url))) {
                    long progressBytes = intent.getLongExtra("com.lordezo.kursi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lordezo.kursi.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lordezo.kursi.extra.TO_PATH");
                    String name = "";

                    if (null != path) {
                        name = path;
                        // Keeps the part after the last '/', or after the last '\' when there is
                        // no '/': "/a/b/song.mp3" becomes "song.mp3". A path with neither is shown
                        // whole.
                        int slashIndex = name.lastIndexOf('/');

                        if (slashIndex < 0) {
                            slashIndex = name.lastIndexOf('\\');
                        }

                        if (slashIndex >= 0) {
                            name = name.substring(slashIndex + 1);
                        }
                    }

                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the id that startForeground used, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }

            if ("com.lordezo.kursi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI");

                if (null != url && url.length() > 0 && (isCurrentFile || cacheMap.isCached(url))) {
                    cacheMap.setStatus(url, CacheItem.ItemStatus.CANCELLED);

                    // The count is lowered only for downloads this service tracks, matching the
                    // raise in download.
                    if (isCurrentFile || isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lordezo.kursi.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.FROM_URI");

                if (null != url && url.length() > 0 && (isCurrentFile || cacheMap.isCached(url))) {
                    cacheMap.setStatus(url, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.lordezo.kursi.extra.ERROR_MESSAGE");

                    // With a message, the URL goes out as the error's file; without one, a bare
                    // error is sent.
                    if (null != errorMessage && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(url, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrentFile || isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;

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

    /**
     * Acts only on replies for the save in flight. Each outcome clears savingFileName and then
     * starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.kursi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                if (null != filename && filename.equals(savingFileName)) {
                    // Records when the save began, so a change made while it ran still counts as
                    // unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lordezo.kursi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lordezo.kursi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        // loadFile already clears the queue when it starts the load; clearing
                        // again covers the case where loadFile refused it because the same load
                        // was already running.
                        queuedLoadFile = "";
                    }
                }
            }

            if ("com.lordezo.kursi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                if (null != filename && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";

                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }

            if ("com.lordezo.kursi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                if (null != filename && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads are accepted only for the current file. Merge loads come
     * from another file, whose contents are folded into the map in use, after which that file is
     * removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.kursi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                if (null != filename && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.kursi.extra.MERGE_AND_DELETE", false);
                    boolean broadcastFileLoaded = false;

                    if (mergeAndDelete) {
                        // Only if this is not the current cache, merge the current cache map into
                        // the newly-loaded one, make it current, and delete the file on disk.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);

                            if (null != loadedMap) {
                                loadedMap.mapListener = mapListener;
                                loadedMap.statusListener = statusChangeListener;

                                // The map in use is merged into the other file's map unless the
                                // two are the same object, and the result becomes current.
                                if (loadedMap != cacheMap && null != cacheMap) {
                                    loadedMap.mergeFrom(cacheMap);
                                }

                                cacheMap = loadedMap;
                                // Registers the merged map under the current name, so lookups for
                                // the current file return it; an empty currentFileName makes this
                                // a no-op.
                                putCacheMap(currentFileName, cacheMap);

                                // Resolves the name inside the app's private files directory,
                                // where the merged cache file is deleted in the background.
                                File file = getFileStreamPath(filename);
                                final String cacheFileName = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean success) {
                                                }
                                            }
                                    );

                                    deleteTask.execute(cacheFileName);
                                }

                                // The merged file is flagged and its registry entry removed, so
                                // isMarkedNotFound reports it and getCacheMap no longer finds it.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && null != cacheMaps) {
                                    cacheMaps.remove(filename);
                                }

                                broadcastFileLoaded = true;
                            }
                        }

                        if (broadcastFileLoaded) {
                            // Stamped so the merged result counts as unsaved; the LOADED broadcast
                            // names the merged file, not the current one.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // switchToCache finds the map registered under this name and merges the
                        // map in use into it when they differ, then makes it current.
                        switchToCache(filename, true);
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        // Marks the result as changed, so the next save-if-changed writes it.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loaderFileName = "";
                    }
                }
            }

            if ("com.lordezo.kursi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");

                // Only the load in flight can be cancelled.
                if (null != filename && filename.equals(loaderFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loaderFileName = "";
                }
            }

            if ("com.lordezo.kursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.kursi.extra.MERGE_AND_DELETE", false);

                // A missing merge source is just flagged. A missing plain load ends it and is
                // reported as a bare error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loaderFileName)) {
                    AudioCacheService.this.broadcastError();
                    loaderFileName = "";
                }
            }

            if ("com.lordezo.kursi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.kursi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.kursi.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped, and loaderFileName is left as it is.
                if (!mergeAndDelete && null != filename && filename.equals(loaderFileName)) {
                    AudioCacheService.this.broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads belonging to other cache
     * files. KEY holds the URL and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.kursi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.KEY");

                if (null != url && url.length() > 0) {
                    String path = intent.getStringExtra("com.lordezo.kursi.extra.PATH");

                    if (intent.getBooleanExtra("com.lordezo.kursi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.kursi.extra.AUTOPLAY_INTENT");

                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Still pending only when the downloader receiver left it, as when the file
                    // was not current and the URL was unknown to the map in use; the count is
                    // lowered here instead.
                    if (isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, path);
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not the URL was pending.
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.lordezo.kursi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.KEY");

                // Cancellation and error send no broadcast and change no item status; they only
                // release a tracked download.
                if (null != url && url.length() > 0 && isPending(url)) {
                    if (null != pendingUrls) {
                        pendingUrls.remove(url);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lordezo.kursi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lordezo.kursi.extra.KEY");

                if (null != url && url.length() > 0 && isPending(url)) {
                    if (null != pendingUrls) {
                        pendingUrls.remove(url);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;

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
