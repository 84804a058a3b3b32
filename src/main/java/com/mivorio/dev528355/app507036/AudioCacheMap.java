/*
 * A LinkedHashMap holds the entries in insertion order, which is also the eviction order; every
 * public method locks on the map. Setters go through obtain, which creates a missing entry and may
 * evict the oldest entry at once. Eviction starts a FileDeleteTask for a downloaded file, and
 * mapListener hears the result later. setStatus calls itemListener outside the lock. writeTo and
 * readFrom persist entries as JSON in the same order, so the oldest entries stay first across a
 * save and load.
 */
package com.mivorio.dev528355.app507036;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI, in the order they were added. When more
 * than maxSize entries are held, the oldest is dropped and its downloaded file deleted in the
 * background; mapListener hears the outcome. itemListener hears every status change.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filepath, boolean result);
    }

    /**
     * With maxSize 0, trim never removes anything, so this map has no size limit.
     */
    public static final AudioCacheMap none = new AudioCacheMap(0, null);

    /**
     * Both listeners are read into a local before use, so a change made meanwhile cannot null them
     * between the check and the call.
     */
    DeleteListener mapListener;
    CacheStatusListener itemListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * An untracked or null key gives CacheItem.empty() and adds no entry, unlike the setters
     * below.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isReady(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Untracked or null keys give "" rather than a state name.
     */
    public synchronized String getFileStatus(String key) {
        return isTracked(key) ? items.get(key).state.name() : "";
    }

    /**
     * The state is changed under the lock, but the listener is called after the lock is released.
     * A null or empty key, or an unchanged state, fires nothing.
     */
    public void setStatus(String key, CacheItem.CacheState newStatus) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item != null && item.state != newStatus);
            if (changed) {
                item.state = newStatus;
            }
        }
        CacheStatusListener listener = itemListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
    }

    /**
     * Like every setter here, this creates the entry if it is missing, which can evict the oldest
     * entry.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The two calls each take the lock on their own, so another thread can act between them.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState newStatus) {
        setProgress(key, progress);
        setStatus(key, newStatus);
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A tracked key gives the path of its file; any other string is taken as a file name in the
     * cache directory. A tracked entry without a file gives "".
     */
    public synchronized String getFilePath(String key) {
        String name = isTracked(key) ? items.get(key).fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            // Only the name is kept: "/x/y/z.mp3" is stored as "z.mp3", and getFilePath rebuilds
            // the path under getCacheDirectory().
            item.fileName = (path != null) ? new File(path).getName() : "";
        }
    }

    /**
     * The name is the key's hash followed by its last path segment, so "http://h/a/b.mp3" becomes
     * e.g. "5e1f0c2a_b.mp3".
     */
    public String createFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            segment = "track";
        }
        // A negative hashCode prints as eight hex digits, for example -1 as "ffffffff". Characters
        // outside the class become "_", so "my song.mp3" becomes "my_song.mp3". No entry is added.
        String name = Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * The entries of other are added to this map, replacing entries with the same key.
     */
    public void merge(AudioCacheMap other) {
        // The copy is made under other's lock, which is released before this map's lock is taken,
        // so the two locks are never held together. The copied entries refer to the same CacheItem
        // objects, so both maps then share them.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing the key first moves a re-added key to the end, since put alone keeps an
                // existing key's position.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merging can push the size over maxSize; trim then drops the oldest entries and deletes
        // their files.
        trim();
    }

    /**
     * Callers must hold the lock; every caller here is synchronized. A new entry is appended last,
     * so trim evicts older entries, never this one, when maxSize is at least 1.
     */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the oldest entry. For example, with maxSize 2 and three entries, it removes
        // only the first one.
        while (maxSize > 0 && items.size() > maxSize && it.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // Only entries marked downloaded and with a file name have a file to delete; other
            // evicted entries are just dropped.
            if (eldest.getValue().downloaded && eldest.getValue().fileName.length() > 0) {
                final String path = new File(getCacheDirectory(), eldest.getValue().fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean result) {
                        // mapListener is read when the delete finishes, not when the entry is
                        // evicted.
                        DeleteListener listener = mapListener;
                        if (listener != null) {
                            listener.onDeleteResult(eldest.getKey(), path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The file holds a JSON array of {key, state, downloaded, fileName, progress}.
     */
    public synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries are written oldest first, and readFrom puts them back in the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("fileName", item.fileName);
            object.put("progress", item.progress);
            array.put(object);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap readFrom(File file, int maxSize) throws IOException, JSONException {
        // The buffer is sized from the file length, and the read loop fills it until it is full or
        // the stream ends.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // The loaded map has no listeners. Entries are added directly rather than through obtain,
        // so nothing is trimmed even if the file holds more than maxSize entries.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown state name makes valueOf throw IllegalArgumentException, which is not one
            // of the declared exceptions.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
