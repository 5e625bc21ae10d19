/*
 * Called only when the new status differs from the item's old one.
 */
package com.lordezo.kursi;

/**
 * Told by AudioCacheMap when an item's status changes; filename is the item's URL.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.ItemStatus status);
}
