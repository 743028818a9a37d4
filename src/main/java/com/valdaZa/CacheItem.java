package com.valdaZa;

// One record of the audio cache: the state of a track's download and its cached file


public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The fields are written under the lock of the AudioCacheMap that holds the record and read
    // from any thread, so they are volatile.
    public volatile Status status = Status.NONE;
    // The downloaded file is kept
    public volatile boolean pinned;
    // The cached file's name and its full path; both are "" until a path is recorded
    public volatile String fileName = "";
    public volatile String path = "";
    // The int that setSize stores
    public volatile int size;

    /**
     * A record that belongs to no map, for keys that are not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
