package com.valdaZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

// Records a finished download in a cache file that is not the current one: the map registered
// for that file, else the file itself, gets the record, and the file is saved. Reports SAVED or
// ERROR with all the request's extras. Runs in the foreground, as it is started with
// startForegroundService.


public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.valdaZa.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String file = intent.getStringExtra("com.valdaZa.extra.AUDIO_CACHE_FILENAME");
        String key  = intent.getStringExtra("com.valdaZa.extra.KEY");
        String path = intent.getStringExtra("com.valdaZa.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(file);
            if (map == null)
                map = AudioCacheLoader.load(this, file);
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, file, map);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back with the request's extras
        Intent broadcast = new Intent("com.valdaZa.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
