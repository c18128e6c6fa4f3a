/*
 * Holds one cache file's items as an LRU map keyed by track URL. Public methods lock on the map
 * itself. Setters create a missing item, which can evict the least recently used one and delete
 * its downloaded file. write saves the items as a JSON array in access order, and read rebuilds a
 * map from such a file. aggregate merges in another map's items, and the listeners report status
 * changes and evictions.
 */
package com.bravotra.aasongs;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by the track's URL. It holds at most its size: adding
 * past that drops the least recently used item and deletes its downloaded file. The map is
 * written to and read from its file as JSON.
 */
public class AudioCacheMap {

    /**
     * Called during eviction with the item's key, the absolute file path and the result of
     * File.delete. The call happens inside put, so it runs while the map's lock is held.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0 every put is undone at once. After put, size() is 1, which is greater than 0, so
     * the new entry is evicted, and with an empty file name no file is deleted. EMPTY therefore
     * never holds items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus outside the lock. The field is volatile, so a listener set on one thread
     * is seen by the others.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With size 3, a fourth new key makes size() 4, so the
                // eldest entry goes. Returning true is what removes it, whether or not a file was
                // deleted.
                if (size() <= AudioCacheMap.this.size)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName.length() > 0) {
                    String path = getFilePath(item);
                    // The entry is removed even when the delete fails, and the failure only
                    // reaches the listener.
                    boolean success = new File(path).delete();
                    // The volatile field is read once, so the null check and the call use the same
                    // listener.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onDelete(item.key, path, success);
                }
                return true;
            }
        };
    }

    /** The item, added when the key is new. */
    private CacheItem item(String key) {
        // Callers hold the lock, or own a map not yet shared, as in read. In access order, get
        // also marks the item as most recently used. Putting a new key may evict another item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the access order, unlike getItem.
     */
    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh item with a null key that is never added. Writes to it are
        // lost, and an unknown key reads as READY, not downloaded, with file name "".
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    private String getFilePath(CacheItem item) {
        // An item without a file name gives "" instead of the folder path. The file name "x.mp3"
        // becomes the absolute path of audio_cache/x.mp3 under filesDir.
        if (item.fileName.length() == 0)
            return "";
        return new File(getCacheDir(), item.fileName).getAbsolutePath();
    }

    /** The folder of the downloaded files, in the app's own storage. */
    public String getCacheDir() {
        return new File(AasongsApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new unique file name with the extension of the URL's last path segment. */
    public String newFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // No last segment, or no dot in it, means no extension. A URL ending in song.mp3 gives dot
        // 4 and a name of a random UUID followed by ".mp3".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        // Like the other setters, this creates the item when the key is new, and that may evict
        // the least recently used item.
        item(key).fileName = fileName;
    }

    public synchronized void setDownloadedFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the lock is released, so a slow listener does not hold up other
        // threads' calls on the map.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two steps take the lock separately, so another thread can see the new progress with the
     * old status in between.
     */
    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Takes in the other map's items that this map lacks. */
    public void aggregate(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's values are copied under its own lock, then added under this one. The two
        // locks are never held at once.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key))
                    items.put(item.key, item);
            }
        }
    }

    /** Synchronized as a whole, so two services writing the same map do not mix their bytes. */
    public synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Items come out in access order, least recent first. read puts them back in that same
            // order, so the recency survives a save and a load.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // Wrapping JSONException leaves callers only one exception type to handle.
            throw new IOException(e);
        }
        // Any previous content of the file is replaced. The stream is closed even when the write
        // fails.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map of the default size; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(File file) throws IOException {
        // The size is not saved in the file, so the map always gets the current default. The
        // delete listener is null, so a file with more items than that size drops its first, least
        // recent entries and deletes their files without any notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(readText(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.fileName = object.getString("fileName");
                // An unknown status name makes valueOf throw IllegalArgumentException. A missing
                // field throws JSONException. Both become IOException below.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** The whole file as UTF-8 text; a missing file throws FileNotFoundException. */
    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream, or 0.
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
