/*
 * Runs as an Android service through which callers choose a named audio cache file, query and
 * update its items, and start or cancel downloads, either by intent actions in onStartCommand or
 * by direct calls through the binder. Saving, loading, cross-file updating and downloading are
 * delegated to separate services, whose local broadcasts return to the four inner receivers
 * registered in onCreate. Those receivers update item status in the current map, clear the
 * in-flight markers (savingFile, loadingFile, pendingDownloads, activeDownloads) and re-broadcast
 * the results under AudioCache actions. Maps are also kept in a static registry keyed by file
 * name, which is how the saver, loader and merge steps hand maps to each other. A save is needed
 * only when lastChangeTime is newer than lastSaveTime, and the last finished download triggers one
 * and leaves foreground mode.
 */
package com.valdaZa;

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

// Keeps the audio cache map of the current file and coordinates the
// AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader services


public class AudioCacheService extends Service
       implements CacheController {

    /**
     * In-process broadcast manager, used both to register the receivers and to send every
     * AudioCache broadcast; it is null until onCreate runs, so every broadcasting path depends on
     * onCreate having run first.
     */
    LocalBroadcastManager broadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance, so bound clients
        // reach the public methods such as select, download and cancelDownload directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; earlier versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights, vibration or lock-screen content keeps the
            // download progress notification silent.
            NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,
                                                                   getString(R.string.audio_manager_notification_channel),
                                                                   NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a new one is made only when the field
        // is null or the shared AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        // With this listener attached, every status change in the map bumps lastChangeTime and
        // goes out as a STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;


        // Start listening for broadcasts sent by FileDownloader
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader results: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED
            // and ERROR.
            IntentFilter filter = new IntentFilter("com.valdaZa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valdaZa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valdaZa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valdaZa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valdaZa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver field doubles as the registration flag: onDestroy unregisters and nulls
            // it, so a later onCreate registers a fresh receiver.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }


        // Start listening for broadcasts sent by AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdaZa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valdaZa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valdaZa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is in flight; startSaver and the saver
                // receiver both compare file names against it.
                savingFile = "";
            }
        }


        // Start listening for broadcasts sent by AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdaZa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valdaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valdaZa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valdaZa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // An empty loadingFile means no load is in flight; startLoader skips a file equal
                // to it, and the loader receiver ignores results for any other file.
                loadingFile = "";
            }
        }


        // Start listening for broadcasts sent by AudioCacheUpdater
        if (updaterReceiver == null) {
            // Covers the three AudioCacheUpdater results for downloads finished on behalf of
            // another cache file.
            IntentFilter filter = new IntentFilter("com.valdaZa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valdaZa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valdaZa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the Intent
        String action = intent.getAction();

        // START only gets the service running; the rest of its work arrives through later intents
        // or the binder.
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFile; if that is empty too, startSaver
            // receives an empty name and returns without saving.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // Without ONLY_IF_CHANGED the save always starts; with it, only when lastChangeTime is
            // later than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // startLoader itself ignores an empty name and a file whose load is already in flight.
            startLoader(filename);
        } else if (action.equals("com.valdaZa.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.valdaZa.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdaZa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdaZa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdaZa.extra.AUTOPLAY_INTENT");

            // The download may be skipped: a URI already pending, or one whose cached file still
            // exists, starts no new download.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valdaZa.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valdaZa.extra.FROM_URI");

            // Only an item the current map reports as cached is deleted; the outcome arrives as a
            // DELETED or ERROR broadcast.
            deleteCache(fromUri);
        }

        // If killed, do not restart with a null intent
        return START_NOT_STICKY;
    }

    /**
     * Extras of STATUS_CHANGE and ERROR broadcasts; despite its name, EXTRA_FILE carries the item
     * key (the source URI), or an empty string for a general error.
     */
    public static final String EXTRA_STATUS = "com.valdaZa.extra.STATUS";
    public static final String EXTRA_FILE   = "com.valdaZa.extra.FILE";


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so any saver, loader or downloader result arriving after
     * this point no longer reaches this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here also lets the saveIfChanged below start even if an earlier
            // save of the same file had not reported back.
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

        // The final save starts after the saver receiver is gone, so its SAVED result never
        // updates lastSaveTime on this instance.
        saveIfChanged();

        // The map can stay reachable through the static registry, so its listeners are detached to
        // stop it calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Action that only starts the service; see onStartCommand.
     */
    public static final String ACTION_START = "com.valdaZa.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE = "com.valdaZa.AudioCache.action.SAVE_CACHE";
    /**
     * Used in the requests to the saver and loader and in their result broadcasts, where the
     * receivers match it against savingFile and loadingFile.
     */
    public static final String EXTRA_FILENAME = "com.valdaZa.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.valdaZa.extra.ONLY_IF_CHANGED";

    /**
     * Loads the named file, falling back to currentFile when the extra is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE = "com.valdaZa.AudioCache.action.LOAD_CACHE";


    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Mirrors FileDownloader results into the current map, the notification and the download
     * counters, and forwards results for other cache files to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the download was started for the current cache file
            boolean fromCurrent = false;
            String fromFile     = intent.getStringExtra("com.valdaZa.extra.AUDIO_CACHE_FILENAME");
            // download() stores the currentFile of the moment as AUDIO_CACHE_FILENAME, so after a
            // switch the result no longer counts as current; e.g. started under "a", then
            // select("b"): fromCurrent is false and the item is touched only if b's map tracks it.
            if (fromFile != null && fromFile.equals(currentFile))
                fromCurrent = true;

            // The action checks below are separate ifs, but at most one matches a given intent.
            if ("com.valdaZa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (fromCurrent || cache.isTracked(key))) {
                    String path  = intent.getStringExtra("com.valdaZa.extra.TO_PATH");
                    // addPending is repeated here so a download announced by the downloader is
                    // counted as pending; the set keeps a single entry if download() already added
                    // it.
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);

                    // Forward the broadcast
                    Intent broadcast = new Intent("com.valdaZa.AudioCache.broadcast.DOWNLOADING");
                    // The forwarded broadcast keeps only the URI and target path of the original.
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valdaZa.extra.FROM_URI", key);
                    broadcast.putExtra("com.valdaZa.extra.TO_PATH",  path);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            if ("com.valdaZa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (fromCurrent || cache.isTracked(key)) {
                        String path  = intent.getStringExtra("com.valdaZa.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Run the autoplay intent if requested
                        boolean autoplay = intent.getBooleanExtra("com.valdaZa.extra.AUTOPLAY", false);
                        // The autoplay flag and PendingIntent were passed to FileDownloader by
                        // download() and come back in its result.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdaZa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled in the meantime is ignored so the
                                    // bookkeeping below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Computed before the key is removed from pendingDownloads, since
                        // isPending would be false afterwards.
                        boolean finished = (fromCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when empty; addPending and isPending both accept
                            // a null set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        // Each counted download matches one showForeground increment; at zero the
                        // map is saved if it changed and the foreground notification is removed.
                        // Clamping keeps the counter from going below zero when more finish
                        // results arrive than starts were counted.
                        if (finished) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another file, that file's saved map is updated
                    // through AudioCacheUpdater. If the current map did not track the key, the
                    // pending entry is still in place, so the updater's SAVED result is what
                    // removes it and decrements activeDownloads.
                    if (!fromCurrent) {
                        String toPath = intent.getStringExtra("com.valdaZa.extra.TO_PATH");
                        setDownloaded(fromFile, key, toPath, intent);
                    }
                }
            }

            // Progress only refreshes the notification; item status stays DOWNLOADING.
            if ("com.valdaZa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (fromCurrent || cache.isTracked(key))) {
                    long progressBytes = intent.getLongExtra("com.valdaZa.extra.PROGRESS_BYTES", 0);
                    long totalBytes    = intent.getLongExtra("com.valdaZa.extra.TOTAL_BYTES", 0);
                    String path  = intent.getStringExtra("com.valdaZa.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // Takes the text after the last '/' or, failing that, the last '\'; e.g.
                        // "/data/a/song.mp3" gives "song.mp3", and a path with neither separator
                        // is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) filename = path.substring(slash + 1);
                        else filename = path;
                    }

                    // The builder is shared, so values set earlier remain unless overwritten here.
                    Notification notification = createNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same notification id as startForeground, so this replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download is marked CANCELLED; counters change only for a download
            // started under the current file or still pending.
            if ("com.valdaZa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (fromCurrent || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (fromCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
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

            // Marks the item ERROR and reports the downloader's message with the key when present,
            // otherwise a generic ERROR broadcast.
            if ("com.valdaZa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (fromCurrent || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.valdaZa.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else
                        broadcastError();

                    // Same counter handling as for cancellation: only downloads this service
                    // counted bring activeDownloads down.
                    if (fromCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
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

    // Asks AudioCacheUpdater to mark the item as downloaded in another cache file
    private void setDownloaded(String file, String key, String path, Intent source) {
        // All three of file, key and path are needed to update another cache file; a missing one
        // drops the update silently.
        if (file == null || file.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent intent = new Intent("com.valdaZa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Every extra of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, is
        // copied first; the three explicit extras that follow override any same-named ones.
        if (source != null)
            intent.putExtras(source.getExtras());
        intent.putExtra("com.valdaZa.extra.AUDIO_CACHE_FILENAME", file);
        intent.putExtra("com.valdaZa.extra.KEY", key);
        intent.putExtra("com.valdaZa.extra.PATH", path);
        // Started as a foreground service, so on API 26 and later AudioCacheUpdater must go to the
        // foreground itself soon after starting.
        ContextCompat.startForegroundService(this, intent);
    }

 
    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or empty; a second save of the same name is dropped until
     * SAVED, CANCELLED or ERROR clears it.
     */
    private String savingFile;

    /**
     * Saves the current map under currentFile; nothing happens when no change is newer than the
     * last save or currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the current map regardless of change times, under the given name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap savingCache) {
        // Empty names, a missing map, and a file whose save is already in flight are all skipped.
        if (filename == null || filename.length() <= 0) return;
        if (savingCache == null) return;
        if (filename.equals(savingFile)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the cache under its file name
        registerCache(filename, savingCache);
        // The intent carries only the file name; the map itself is reachable through the static
        // registry under that name.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set before the service starts so a duplicate request made meanwhile is already refused.
        savingFile = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ends an in-flight save whatever its outcome and, once the saver is idle, starts any load
     * waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdaZa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file other than the one being saved are ignored and leave
                // savingFile unchanged.
                if (file == null || !file.equals(savingFile)) return;

                // Only a successful save moves lastSaveTime; e.g. a change at 1000 and a save at
                // 1500 make hasChanged false until the next change at, say, 2000.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.valdaZa.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, file);
                broadcaster.sendBroadcast(broadcast);

                // The save is over, so a load waiting in pendingFile can begin; startLoader also
                // clears pendingFile when it matches.
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }

            if ("com.valdaZa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file == null || !file.equals(savingFile)) return;

                broadcastCancelled(file);

                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }

            if ("com.valdaZa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file == null || !file.equals(savingFile)) return;

                broadcastError();

                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }


    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or empty; merge loads started by mergeAndDelete never set it.
     */
    private String loadingFile;


    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        // A load of the same file already in flight is not started twice.
        if (filename.equals(loadingFile)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        loadingFile = filename;

        // Unlike the saver and updater, the loader is started as an ordinary service.
        startService(intent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }


    /**
     * Handles loader results in two modes: merge loads flagged MERGE_AND_DELETE, and ordinary
     * loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdaZa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file == null || file.length() <= 0) return;

                // Merge results are handled before the currentFile check, since the merged file is
                // never the current one.
                if (intent.getBooleanExtra("com.valdaZa.extra.MERGE_AND_DELETE", false)) {
                    if (mergeLoadedCache(file)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                    // Merge loads never set loadingFile, so it is left as it is.
                    return;
                }

                // A file that is no longer current when its load finishes is ignored.
                if (!file.equals(currentFile)) return;

                // switchTo now finds the map registered under this file, attaches the listeners
                // and, when it is a different object from the current map, merges the current
                // items into it before making it current.
                switchTo(file, true);
                if (file.equals(pendingFile))
                    pendingFile = "";

                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(file);

                // Cleared only after the switch, so a startLoader for this file during the switch
                // is still treated as a duplicate.
                loadingFile = "";
            }

            if ("com.valdaZa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file == null || !file.equals(loadingFile)) return;

                broadcastCancelled(file);

                loadingFile = "";
            }

            // A merge source that does not exist is remembered as not found, so mergeAndDelete
            // skips it from then on.
            if ("com.valdaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.valdaZa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }

                if (file == null || !file.equals(loadingFile)) return;

                broadcastError();

                loadingFile = "";
            }

            if ("com.valdaZa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while loading a merge source are dropped without marking the file, so a
                // later mergeAndDelete tries it again.
                if (intent.getBooleanExtra("com.valdaZa.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (file == null || !file.equals(loadingFile)) return;

                broadcastError();

                loadingFile = "";
            }
        }
    }


    // Loads the given file so that its items get merged into the current cache and the file deleted
    public final void mergeAndDelete(String file) {
        // Empty names, files remembered as not found, and the current file are never merged.
        if (file.length() <= 0) return;
        if (isNotFound(this, file)) return;
        if (file.equals(currentFile)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // The receivers rely on the loader's results carrying this flag back to choose the merge
        // path.
        intent.putExtra("com.valdaZa.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // Called once the file to merge has been loaded
    private boolean mergeLoadedCache(String file) {
        // Returns true only when a registered map for the loaded file was found and made current;
        // LOADED is broadcast only then.
        if (file == null || file.length() <= 0) return false;
        if (file.equals(currentFile)) return false;

        // The loaded map is looked up by the merged file's name in the static registry.
        AudioCacheMap mergingCache = getRegisteredCache(file);
        if (mergingCache == null) return false;

        mergingCache.deleteListener = deleteListener;
        mergingCache.statusListener = statusListener;
        // The merged file's map absorbs the current items and then becomes the current map,
        // registered under currentFile, which keeps its name.
        if (mergingCache != cache)
            if (cache != null)
                mergingCache.merge(cache);

        cache = mergingCache;
        registerCache(currentFile, cache);

        // getFileStreamPath resolves the name inside the app's private files directory, the place
        // the merged file is deleted from.
        File f = getFileStreamPath(file);
        String fullpath = f.getAbsolutePath();
        if (f.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // nothing to report
                }
            }).execute(fullpath);
        // Marking the file not found and unregistering its map keep it from being merged again
        // after deletion.
        markNotFound(this, file);
        registerCache(file, null);

        return true;
    }


    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry; an empty name is ignored, which also keeps null keys out of
     * the ConcurrentHashMap.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file == null || file.length() <= 0) return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry == null)
            return;

        if (cache != null)
            cacheRegistry.put(file, cache);
        else
            cacheRegistry.remove(file);
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getRegisteredCache(String file) {
        if (file == null || file.length() <= 0) return null;
        if (cacheRegistry == null) return null;

        return cacheRegistry.get(file);
    }


    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results of AudioCacheUpdater, which records downloads in cache files other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdaZa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path  = intent.getStringExtra("com.valdaZa.extra.PATH");

                // Run the autoplay intent if requested
                boolean autoplay = intent.getBooleanExtra("com.valdaZa.extra.AUTOPLAY", false);
                // The autoplay extras arrive here only because setDownloaded copied them from the
                // downloader broadcast.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdaZa.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }

                // Still pending means the downloader receiver did not count this download finished
                // (the current map did not track the key), so it is finished and counted here;
                // otherwise only the DOWNLOADED broadcast is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    broadcastDownloaded(key, path);
                }
            }

            // A cancelled update ends a still-pending download the same way as a finished one, but
            // without a DOWNLOADED broadcast.
            if ("com.valdaZa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // An update error is handled like a cancellation; no ERROR broadcast is sent for it.
            if ("com.valdaZa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.valdaZa.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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



    // ================================
    // Manage potentially multiple, uniquely named caches
    // ================================

    private String currentFile = "";
    /**
     * File whose load waits for the current save to finish; cleared once that load starts or
     * completes.
     */
    private String pendingFile = "";

    /**
     * Registering before the save keeps the map findable both by the saver and by switchTo when
     * the same file is selected again.
     */
    private void flushCurrent() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    private void switchTo(String file, boolean merge) {
        // A registered map means the file was already loaded or is being loaded, so no new load is
        // needed.
        AudioCacheMap registeredCache = getRegisteredCache(file);

        boolean loading = (registeredCache == null);
        // No map is registered for this file yet: a new map, holding the current items when
        // merging, is registered right away and filled by the loader, whose LOADED result calls
        // back here with merge set.
        if (loading) {
            // Holds the outgoing map so its items can be merged into the new one.
            AudioCacheMap collected = cache;
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            if (merge)
                cache.merge(collected);
            // Registered before the loader starts so the LOADED path finds this map under the file
            // name.
            registerCache(file, cache);

            startLoader(file);

        } else {
            // Listeners are moved onto the reused map so its status changes and deletions report
            // to this service.
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusListener;

            if (registeredCache != null) {
                if (merge || loading) {
                    // Merge the items of the current cache into the registered one
                    if (cache != null) {
                        if (registeredCache != cache)
                            registeredCache.merge(cache);
                    }
                }
            }

            // The registered map becomes current; the previous one stays reachable only if it was
            // registered elsewhere.
            cache = registeredCache;
        }

        // Set last, but before any loader result can arrive, so the LOADED receiver matches the
        // file against currentFile.
        currentFile = file;
    }

    /**
     * Switches to a named cache file. E.g. with currentFile "" the items collected so far go into
     * the new file's map; with currentFile "a", select("b") saves a's map, then switches to b
     * without merging.
     */
    public final void select(String file) {
        if (file.length() <= 0) return;

        if (cache != null) {
            // Selecting the file already current does nothing.
            if (file.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0) {
                switchTo(file, true);

            } else {
                flushCurrent();
                switchTo(file, false);
            }

        } else {
            // With no map at all, as after onDestroy, the switch starts without merging.
            switchTo(file, false);
        }
    }

    /**
     * Each accessor below delegates to the current map and falls back to "", false or an empty
     * item when there is none; the setters do nothing then.
     */
    public final String getDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }


    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        // CacheItem.empty() is returned rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null)
            return cache.isTracked(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }


    public final void setPinned(String key, boolean value) {
        if (cache != null)
            cache.setPinned(key, value);
    }

    public final void setSize(String key, int size) {
        if (cache != null)
            cache.setSize(key, size);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null)
            cache.setSizeAndStatus(key, size, status);
    }


    /**
     * Path where the item's downloaded file is kept, as stored by setPath in download().
     */
    public final String getPath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    public final String getTempPath(String key) {
        if (cache != null)
            return cache.getTempPath(key);
        return "";
    }


    /**
     * Capacity given to every map this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }


    /**
     * Both in milliseconds from System.currentTimeMillis(): changes come from status changes,
     * loads and merges, saves only from a SAVED result.
     */
    private long lastChangeTime;
    private long lastSaveTime;


    /**
     * Maps report each file deletion here; success becomes a DELETED broadcast, failure an ERROR
     * broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The cache map of the current file
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to every map made current; each status change bumps lastChangeTime, broadcasts
     * STATUS_CHANGE with the status name and key, and goes to listener when set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.valdaZa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };


    /**
     * Additional listener handed every status change when it is not null.
     */
    private CacheController.StatusListener listener;


    /**
     * Strictly later; equal times count as unchanged, so a change and a save in the same
     * millisecond leave nothing to save.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }


    // ================================
    // Manage all downloads
    // ================================


    // Downloads started by this service
    private Set<String> pendingDownloads;

    /**
     * Created lazily and dropped when emptied by the receivers; a set, so adding the same URI
     * twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Requests a download with no overwrite and no autoplay; the result is that of download().
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // Keeps a foreground notification open while downloads are running
    private int activeDownloads;

    /**
     * Each call counts one more active download and re-posts the foreground notification under the
     * single id that the receivers later remove with stopForeground(true).
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A single builder is built lazily and reused, so fields set by one caller stay in later
     * builds unless reset; callers set content text and progress as needed.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Channel id for the download notification, created in onCreate on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // This method starts a download immediately
        if (isPending(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // Unless overwriting, reuse a file that has been downloaded previously
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // When CacheSettings reports the cache unavailable, nothing is queued and the method
            // returns false.
            if (CacheSettings.isAvailable()) {
                // Every download started here adds one to activeDownloads and brings the service
                // to the foreground.
                showForeground(createNotificationBuilder()
                               .setContentText("")
                               .build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // The cache directory is created if missing so the downloader can write into it.
                dir.mkdirs();
                // A new target path is created and stored even when an earlier download left one.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                // Launch the download
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valdaZa.extra.FROM_URI", fromUri);
                intent.putExtra("com.valdaZa.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.valdaZa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valdaZa.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name in its results, which is how the receiver
                // decides fromCurrent.
                intent.putExtra("com.valdaZa.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.valdaZa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.valdaZa.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always sent OVERWRITE false; the overwrite argument only
                // decides whether an existing cached file is reused above.
                intent.putExtra("com.valdaZa.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // Listed MIME types are refused by the downloader, so an HTML page is not stored
                // as audio.
                intent.putStringArrayListExtra("com.valdaZa.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Marked pending after starting the service; the downloader's results are
                // delivered later through the broadcast receiver.
                addPending(fromUri);
                return true;
            }
        }

        // Reached for a null or empty URI, when there is no map, or when the cache is unavailable.
        return false;
    }

    public final void cancelDownload(String id) {
        // A null map, or a null or empty id, is ignored.
        if (cache == null || id == null || id.length() <= 0) return;

        CacheItem.Status status = cache.getStatus(id);
        // Only queued or running downloads are cancelled; the downloader's CANCELLED result then
        // updates status and counters.
        if (status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING) {
            final Intent intent = new Intent("com.valdaZa.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.valdaZa.extra.FROM_URI", id);
            intent.putExtra("com.valdaZa.extra.TIMESTAMP", System.currentTimeMillis());
            // Sent with the current file name so the resulting CANCELLED broadcast counts as
            // current.
            intent.putExtra("com.valdaZa.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        }
    }


    public final boolean deleteCache(String id) {
        // Deletion needs a map, a non-empty id, an available cache and an item the map reports as
        // cached; otherwise false.
        if (cache != null && id != null && id.length() > 0 && CacheSettings.isAvailable() && cache.isCached(id)) {

            final String uri = id;
            final String fullpath = cache.getPath(id);
            if (fullpath != null && fullpath.length() > 0) {
                File f = new File(fullpath);
                // An existing file is deleted asynchronously and the item updated in the callback;
                // a file already gone is unpinned and set READY at once.
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cache.setPinned(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);

                                broadcastDeleted(uri, fullpath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fullpath));
                            }
                        }
                    }).execute(fullpath);
                } else {
                    cache.setPinned(id, false);
                    cache.setStatus(id, CacheItem.Status.READY);
                }
            }

            // True means the preconditions held, not that a file was removed; the outcome comes as
            // a DELETED or ERROR broadcast.
            return true;
        }
        return false;
    }


    // ================================
    // Broadcast an event to this process
    // ================================

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Every broadcast below goes through LocalBroadcastManager, so only this process receives
        // it, and carries CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdaZa.extra.TO_PATH",  toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Sent when download() finds the item's file already present and does not download it.
        intent.setAction("com.valdaZa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdaZa.extra.TO_PATH",  toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdaZa.extra.TO_PATH",  toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE, meaning no particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The file parameter receives item keys from the callers in this class, placed in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valdaZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdaZa.extra.ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
     * file name; apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0) return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + file, true);
        editor.apply();
    }

    /**
     * False for a null or empty name, or when no flag has been stored for it.
     */
    private static boolean isNotFound(Context context, String file) {
        if (file == null || file.length() <= 0) return false;

        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref != null)
            result = pref.getBoolean("notfound_" + file, false);
        return result;
    }
}
