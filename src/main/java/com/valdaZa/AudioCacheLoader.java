package com.valdaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Loads a cache file from the app's private files, registers the map under the file name and
// reports LOADED, FILE_NOT_FOUND or ERROR to AudioCacheService. Requests run one at a time, in
// the order they were made.


public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, file);
            if (map != null) {
                // Registered before LOADED goes out, because the service takes the map from
                // the registry.
                AudioCacheService.registerCache(file, map);
                result = "LOADED";
            } else
                result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.valdaZa.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcast.putExtra("com.valdaZa.extra.MERGE_AND_DELETE",
                           intent.getBooleanExtra("com.valdaZa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a saved cache map; null when the file does not exist.
     */
    static AudioCacheMap load(Context context, String file) throws IOException, JSONException {
        byte[] data;
        synchronized (AudioCacheSaver.class) {
            try {
                data = new AtomicFile(context.getFileStreamPath(file)).readFully();
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return AudioCacheMap.fromJson(new JSONArray(new String(data, StandardCharsets.UTF_8)),
                                      AudioCacheService.getDefaultCapacity());
    }
}
