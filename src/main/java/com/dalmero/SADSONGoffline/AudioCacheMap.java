package com.dalmero.SADSONGoffline;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the source URI), in use order: past its capacity the least recently used
 * item is dropped and its file deleted. Its methods are synchronized, since the saver, loader and
 * updater work on maps from their own threads.
 */
public class AudioCacheMap {
    /** Told of every item dropped for capacity that had a file */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** shared empty map, standing in until a service makes its own */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, @Nullable DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.cached && item.fileName.length() > 0) {
                    String path = new File(getCachePath(), item.fileName).getPath();
                    boolean success = new File(path).delete();
                    if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /**
     * Folder of the cached files. Android points java.io.tmpdir at the app's cache folder when it
     * starts the app's process, so no Context is needed to find it.
     */
    @NonNull
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized boolean hasItem(@Nullable String key) {
        return items.containsKey(key);
    }

    @NonNull
    public synchronized CacheItem getItem(@Nullable String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(@Nullable String key) {
        return getItem(key).status;
    }

    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemOf(key).status = status;
        }
        if (statusListener != null) statusListener.setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        itemOf(key).cached = cached;
    }

    public synchronized boolean isCached(@Nullable String key) {
        return getItem(key).cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemOf(key).fileName = fileName;
    }

    /**
     * @return a file name for the URI, from its last path segment, that no other item uses
     */
    @NonNull
    public synchronized String createFileName(@NonNull String uri) {
        String name = AudioCacheService.fileNameOf(Uri.parse(uri).getPath());
        if (name.length() == 0) name = "audio";
        String fileName = name;
        for (int n = 1; isFileNameUsed(fileName, uri); ++n) {
            fileName = n + "_" + name;
        }
        return fileName;
    }

    private boolean isFileNameUsed(String fileName, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && entry.getValue().fileName.equals(fileName))
                return true;
        }
        return false;
    }

    /**
     * @return path of the item's file, or "" when it has none
     */
    @NonNull
    public synchronized String getFilePath(@Nullable String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getCachePath(), fileName).getPath() : "";
    }

    /**
     * @return key of the item whose file is at the path, or "" when there is none
     */
    @NonNull
    public synchronized String getItemName(@Nullable String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String fileName = entry.getValue().fileName;
            if (fileName.length() > 0 && new File(getCachePath(), fileName).getPath().equals(path))
                return entry.getKey();
        }
        return "";
    }

    /**
     * Take in the other map's items, over this map's items of the same key
     */
    public void merge(@NonNull AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(others);
        }
    }

    /**
     * Write the items, least recently used first, as JSON
     */
    public void writeTo(@NonNull File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("cached", item.cached)
                            .put("fileName", item.fileName));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Read a map that {@link #writeTo} wrote
     *
     * @throws java.io.FileNotFoundException when there is no file
     */
    @NonNull
    public static AudioCacheMap readFrom(@NonNull File file, int capacity) throws IOException {
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.cached = o.getBoolean("cached");
                item.fileName = o.getString("fileName");
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
