/*
 * Each URL's CacheItem is kept in insertion order. The setters create an item on first use through
 * obtainItem, while the getters hand back a throwaway empty item for unknown URLs, so queries
 * never add entries. read and write turn the map into a tab-separated private file and back for
 * the loader, saver and updater services. Status changes go to statusListener, and evictions of
 * downloaded files go to mapListener.
 */
package com.lordezo.kursi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URL, eldest first, at most size of them: past that the eldest goes,
 * its downloaded file is deleted and mapListener is told. Used on the main thread only. Its files
 * lie in a folder under java.io.tmpdir, which Android sets to the app's cache directory.
 */
public class AudioCacheMap {
    interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static AudioCacheMap defaultMap;

    MapListener mapListener;
    StatusListener statusListener;
    /**
     * Not final because read() replaces it with the directory saved in the file, so a loaded map
     * keeps pointing where its files were written.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, MapListener listener) {
        mapListener = listener;
        // The default LinkedHashMap order is insertion order, so eldest means first added, and
        // setting an existing item again does not move it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With size 3, the fourth put makes size() 4, so the first-added entry is removed;
                // this check runs after every put and putAll.
                if (size() <= size) {
                    return false;
                }

                // Only a persisted item has a downloaded file to delete; an evicted item that was
                // never downloaded just leaves the map.
                if (eldest.getValue().persisted) {
                    String path = getPath(eldest.getKey());
                    boolean deleted = new File(path).delete();

                    if (null != mapListener) {
                        mapListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }

                return true;
            }
        };
    }

    /**
     * Reads a map written by write() from the app's private file filename. A missing file throws
     * FileNotFoundException, an unreadable one IOException or IllegalArgumentException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.directory = reader.readLine();

            if (null == map.directory) {
                throw new IOException("Empty cache file " + filename);
            }

            String line;

            while (null != (line = reader.readLine())) {
                // Limit -1 keeps trailing empty fields, so a line with an empty file name, such as
                // URL, "", false, 0, READY, still splits into five fields.
                String[] fields = line.split("\t", -1);

                if (fields.length != 5) {
                    throw new IOException("Unreadable line in cache file " + filename);
                }

                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.persisted = Boolean.parseBoolean(fields[2]);
                item.priority = Integer.parseInt(fields[3]);
                item.status = CacheItem.ItemStatus.valueOf(fields[4]);
                // Each put goes through removeEldestEntry, so a file with more lines than
                // getDefaultCacheSize() keeps only its last ones.
                map.items.put(fields[0], item);
            }

            return map;
        }
    }

    /**
     * Writes the directory, then one line per item: URL, file name, persisted, priority and status,
     * separated by tabs.
     */
    void write(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            writer.write(directory + "\n");

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.persisted + "\t"
                        + item.priority + "\t" + item.status.name() + "\n");
            }
        }
    }

    String getDirectory() {
        return directory;
    }

    CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The fallback is a fresh item that is not put in the map, so querying an unknown URL
        // never adds it, and changes to the returned item are lost.
        return (null != item) ? item : CacheItem.empty();
    }

    String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * The directory, "/" and the item's file name; "" when the item has no file name.
     */
    String getPath(String url) {
        String fileName = getFileName(url);
        return fileName.isEmpty() ? "" : directory + "/" + fileName;
    }

    boolean isCached(String url) {
        return items.containsKey(url);
    }

    boolean isDownloaded(String url) {
        return getItem(url).persisted;
    }

    /**
     * A name made from the URL's hash that keeps the extension of its last path segment, such as
     * "a1b2.mp3".
     */
    String generateFileName(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return Integer.toHexString(url.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    void setFileName(String url, String fileName) {
        obtainItem(url).fileName = fileName;
    }

    void setPersisted(String url, boolean persisted) {
        obtainItem(url).persisted = persisted;
    }

    void setPriority(String url, int priority) {
        obtainItem(url).priority = priority;
    }

    void setStatus(String url, CacheItem.ItemStatus status) {
        changeStatus(url, obtainItem(url), status);
    }

    void setPriorityAndStatus(String url, int priority, CacheItem.ItemStatus status) {
        CacheItem item = obtainItem(url);
        item.priority = priority;
        changeStatus(url, item, status);
    }

    /**
     * Other's items go in; for a URL that both hold, other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // Each put still runs removeEldestEntry, so a merge can evict entries and delete files. A
        // URL held by both maps keeps its place in this map's order, and the CacheItem objects
        // themselves are shared with other.
        items.putAll(other.items);
    }

    private CacheItem obtainItem(String url) {
        CacheItem item = items.get(url);

        // Setters create the item here on first use, so setting any field of an unknown URL adds
        // it as the newest entry and may evict the eldest.
        if (null == item) {
            item = new CacheItem();
            items.put(url, item);
        }

        return item;
    }

    private void changeStatus(String url, CacheItem item, CacheItem.ItemStatus status) {
        // Setting the same status twice notifies only once.
        if (item.status != status) {
            item.status = status;

            if (null != statusListener) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }
}
