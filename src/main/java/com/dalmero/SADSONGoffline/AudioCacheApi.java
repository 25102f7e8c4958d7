package com.dalmero.SADSONGoffline;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Items of the audio cache, as a bound client reads and sets them
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of an item
     */
    interface StatusListener {
        void setStatus(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    @NonNull
    CacheItem getItem(@Nullable String key);

    boolean hasItem(@Nullable String key);

    boolean isCached(@Nullable String key);

    @NonNull
    String getFilePath(@Nullable String key);

    @Nullable
    String getItemName(@Nullable String path);
}
