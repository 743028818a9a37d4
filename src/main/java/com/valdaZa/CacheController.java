package com.valdaZa;

// What the screens reach the audio cache through; AudioCacheService implements it


public interface CacheController {

    /**
     * Told of every status change of a cache record, on the thread that made it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
