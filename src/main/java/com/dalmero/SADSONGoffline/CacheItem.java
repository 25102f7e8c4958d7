package com.dalmero.SADSONGoffline;

/**
 * An audio file kept by the cache, under its source URI
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress = 0;
    /** true once the file is on local disk */
    public boolean cached = false;
    /** name of the file in the cache folder, "" when none */
    public String fileName = "";

    /**
     * @return a new item for a key the cache doesn't know
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
