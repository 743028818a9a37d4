package com.valdaZa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Writes the map registered under a file name to that file in the app's private files and
// reports SAVED or ERROR to AudioCacheService. Runs in the foreground, as it is started with
// startForegroundService.


public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getRegisteredCache(file);
        if (map != null) {
            try {
                save(this, file, map);
                result = "SAVED";
            } catch (Exception e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.valdaZa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the whole map at once; cache files are read and written under one lock, so the
     * saver and the updater never write the same file together.
     */
    static void save(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        synchronized (AudioCacheSaver.class) {
            AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(data);
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    // On the channel that AudioCacheService creates
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
