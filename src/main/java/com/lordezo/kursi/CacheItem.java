/*
 * AudioCacheMap sets the package-private fields directly. A new item has no file name, is not
 * persisted, has priority 0 and has status READY.
 */
package com.lordezo.kursi;

/**
 * One entry of an AudioCacheMap: the name of its file in the map's directory, whether that file is
 * downloaded (persisted), a priority and a status.
 */
public class CacheItem {
    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean persisted;
    int priority;
    ItemStatus status = ItemStatus.READY;

    /**
     * A new item with no file, as returned for a URL that the map does not hold.
     */
    static CacheItem empty() {
        // Each call makes a new object, so no caller shares or alters a common empty item.
        return new CacheItem();
    }

    public ItemStatus getStatus() {
        return status;
    }
}
