package com.valdaZa;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The audio cache records of one cache file, keyed by the track's source URI. Safe to use from
// any thread; the listeners are called outside the lock, on the thread that made the change.


public class AudioCacheMap {

    public interface DeleteListener {
        // A record beyond the capacity was dropped and its file deleted, or not
        void onDeleted(String key, String path, boolean deleted);
    }

    // Stands for "no map"; it keeps nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    // In access order, so the least recently used records come first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A downloaded file is recorded: the record is pinned and has a path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.pinned && item.path.length() > 0;
    }

    /**
     * The live record, or an empty one that belongs to no map for a key that is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Where FileDownloader writes the file until it is complete.
     */
    public String getTempPath(String key) {
        String path = getPath(key);
        return (path.length() > 0) ? path + ".part" : "";
    }

    public String getDirectory() {
        return CacheSettings.getDirectory().getAbsolutePath();
    }

    /**
     * A new path in the cache folder, named after the last segment of the URI ("song.mp3",
     * then "song-1.mp3" and so on), that neither a file nor another record uses.
     */
    public synchronized String createPath(String key) {
        String name = (key != null) ? key.replaceFirst("[?#].*$", "") : "";
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1)).replaceAll("[^A-Za-z0-9._-]+", "_");
        if (name.length() > 100) name = name.substring(name.length() - 100);
        if (name.replace(".", "").length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        File dir = CacheSettings.getDirectory();
        File file = new File(dir, name);
        for (int n = 1; file.exists() || isUsed(file.getAbsolutePath()); n++)
            file = new File(dir, base + "-" + n + extension);
        return file.getAbsolutePath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values())
            if (item.path.equals(path)) return true;
        return false;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                changed = (item.status != status);
                item.status = status;
            }
        }
        CacheController.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
        trim();
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) item.pinned = pinned;
        }
        trim();
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) item.size = size;
        }
        trim();
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.path = (path != null) ? path : "";
                item.fileName = new File(item.path).getName();
            }
        }
        trim();
    }

    /**
     * Copies the records of the other map into this one. The other map's record wins, except
     * that a record of this map keeps its file when the other one has none.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = obtain(entry.getKey());
                item.status = from.status;
                item.size = from.size;
                if (from.path.length() > 0) {
                    item.path = from.path;
                    item.fileName = from.fileName;
                    item.pinned = from.pinned;
                }
            }
        }
        trim();
    }

    // The record for the key, made when missing; the caller holds the lock
    private CacheItem obtain(String key) {
        if (key == null) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Beyond the capacity, the least recently used records are dropped and their files deleted.
     * Pinned records, downloads in flight and the record used last are kept.
     */
    private void trim() {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            for (int left = items.size() - 1; items.size() > capacity && left > 0; left--) {
                Map.Entry<String, CacheItem> entry = it.next();
                CacheItem item = entry.getValue();
                if (item.pinned || item.status == CacheItem.Status.QUEUED ||
                    item.status == CacheItem.Status.DOWNLOADING)
                    continue;
                it.remove();
                if (item.path.length() > 0)
                    dropped.add(new String[] { entry.getKey(), item.path });
            }
        }
        for (String[] record : dropped) {
            File file = new File(record[1]);
            if (!file.exists()) continue;
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(record[0], record[1], deleted);
        }
    }

    // ================================
    // The form a cache file holds
    // ================================

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                      .put("key", entry.getKey())
                      .put("status", item.status.name())
                      .put("pinned", item.pinned)
                      .put("path", item.path)
                      .put("size", item.size));
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            String key = record.getString("key");
            map.setPath(key, record.getString("path"));
            map.setPinned(key, record.getBoolean("pinned"));
            map.setSizeAndStatus(key, record.getInt("size"), CacheItem.Status.valueOf(record.getString("status")));
        }
        return map;
    }
}
