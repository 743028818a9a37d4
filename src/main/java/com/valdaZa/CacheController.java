package com.valdaZa;

// The type AudioCacheService implements; it names the listener of cache status changes


public interface CacheController {

    /**
     * Told of every status change of a cache record, on the thread that made it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
