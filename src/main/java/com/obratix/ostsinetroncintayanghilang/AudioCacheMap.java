/*
 * Keeps per-URL CacheItems in memory, maps each URL to a file name in the shared cache folder, and
 * stores the items as a binary file. Setters go through putItem, so they create the item on first
 * use, while getItem and getStatus never add one. mergeFrom folds another map in without losing a
 * persisted record. writeTo and readFrom form a matching pair: a file is read back field by field
 * in exactly the order writeTo wrote it.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheItems of one cache file, keyed by track URL. The downloaded files of every map share one
 * cache folder. The items are read by the saver's worker thread while the main thread changes
 * them, hence the ConcurrentHashMap.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of a deletion of a cached file.
     */
    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * The shared map that stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    DeleteListener deleteListener;
    /**
     * Told of each setStatus call; readFrom and mergeFrom change items without telling it.
     */
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns url's item, adding a new one first if there is none.
     */
    private CacheItem putItem(final String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(url, item);
        }
        return item;
    }

    public boolean containsItem(final String url) {
        return this.items.containsKey(url);
    }

    /**
     * Returns a new empty item, not added to the map, for a URL it does not hold.
     */
    public CacheItem getItem(final String url) {
        CacheItem item = this.items.get(url);
        // Changes to the returned placeholder are not kept, since it is never put into the map;
        // getStatus of an unknown URL therefore gives the state of a fresh empty item.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(final String url) {
        return getItem(url).state;
    }

    /**
     * Every call is reported to statusListener, even when the state stays the same.
     */
    public void setStatus(final String url, final CacheItem.CacheState state) {
        putItem(url).state = state;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(url, state);
        }
    }

    public void setPersisted(final String url, final boolean persisted) {
        putItem(url).persisted = persisted;
    }

    public void setProgress(final String url, final int progress) {
        putItem(url).progress = progress;
    }

    public void setFileName(final String url, final String fileName) {
        putItem(url).fileName = fileName;
    }

    /**
     * True when url's download was stored (persisted) under a file name; the file itself is not
     * checked.
     */
    public boolean hasCachedFile(final String url) {
        CacheItem item = this.items.get(url);
        // The state is not consulted: only the persisted flag and a non-empty file name count, so
        // an item whose file name is empty is never cached.
        return item != null && item.persisted && item.fileName.length() > 0;
    }

    /**
     * The full path of url's file in the cache folder, or "" when it has no file name. The screens
     * pass a CacheItem's path instead of a URL: a name that is no key is that file's name.
     */
    public String getCachedPath(final String url) {
        CacheItem item = this.items.get(url);
        // With an item whose file name is "abc.mp3", or with "abc.mp3" passed directly as a name
        // that is no key, the result is the cache folder joined with "abc.mp3". A key whose item
        // has an empty file name gives "".
        final String name = item == null ? url : item.fileName;
        return name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * The cache folder, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The URL's hash in hex plus the extension of its last path segment, e.g. "1a2b3c4d.wav". The
     * same URL gets the same file in every map.
     */
    public String createFileName(final String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        // getLastPathSegment leaves out the query, so a URL whose path ends in song.mp3 gives
        // ".mp3" even with a query after it. A URL with no path gives null and no extension, and a
        // segment without a dot gets none either.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // toHexString prints a negative hash in two's complement, so a name never carries a minus
        // sign and has at most 8 hex digits.
        return Integer.toHexString(url.hashCode()) + (dot >= 0 ? segment.substring(dot) : "");
    }

    /**
     * Copies other's items into this map. An item of other replaces this map's item for the same
     * URL unless only this map's item is persisted, so no record of a stored download is lost.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = this.items.get(entry.getKey());
            // With no item here, or an unpersisted one, other's item is taken; when both are
            // persisted, other's item is also taken. Only a persisted item here facing an
            // unpersisted one stays. The CacheItem objects are put in as they are, so both maps
            // then share them.
            if (item == null || !item.persisted || entry.getValue().persisted) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items as a count followed by url, state, persisted, path and progress each.
     */
    public void writeTo(final File file) throws IOException {
        // The snapshot fixes the entry count before writing, so the count written matches the
        // entries that follow even while the main thread adds items.
        Map<String, CacheItem> snapshot = new HashMap<>(this.items);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().persisted);
                out.writeUTF(entry.getValue().fileName);
                out.writeInt(entry.getValue().progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by writeTo into a new map with no listeners.
     */
    public static AudioCacheMap readFrom(final File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // A file cut short ends in an EOFException from readInt or readUTF; that is an
            // IOException, so no partial map is returned. A URL listed twice updates the same
            // item, so its last record wins.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.putItem(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.persisted = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
