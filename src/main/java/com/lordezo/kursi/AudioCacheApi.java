/*
 * Every call is keyed by the item's URL: queries for its CacheItem, file name, path and cached or
 * downloaded state, starting or requesting a download, deleting it, and setting its persisted
 * flag, priority and status.
 */
package com.lordezo.kursi;

import android.app.PendingIntent;

/**
 * What a bound client reaches through LocalBinder.getService(): the audio cache's items and
 * downloads.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    CacheItem getItem(String url);

    String getItemFileName(String url);

    String getItemPath(String url);

    boolean isItemCached(String url);

    boolean isItemDownloaded(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String url);

    boolean deleteItem(String url);

    void setItemPersisted(String url, boolean persisted);

    void setItemPriority(String url, int priority);

    void setItemPriorityAndStatus(String url, int priority, CacheItem.ItemStatus status);

    void setItemStatus(String url, CacheItem.ItemStatus status);
}
