package com.valdaZa;

import java.io.File;

// The audio cache settings, kept for the life of the process


public class CacheSettings {

    // Downloaded files are kept and reused
    static volatile boolean cachingEnabled = true;
    // Queued records start downloading on their own
    static volatile boolean autoQueueEnabled = true;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoQueueEnabled() {
        return autoQueueEnabled;
    }

    /**
     * The cache can be used when caching is on and its folder exists or can be made.
     */
    public static boolean isAvailable() {
        File dir = getDirectory();
        return cachingEnabled && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * The folder of the cached files. Android points java.io.tmpdir at the app's cache folder
     * when the process starts, so the cached files go where the system may reclaim them; a
     * record whose file is gone is unpinned by the screens' cache sync.
     */
    static File getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache");
    }
}
