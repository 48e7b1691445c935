/*
 * Keeps one mutable CacheItem per URL in insertion order. Every put method goes through the
 * private put, which creates or reuses the entry; it then changes one or more fields and notifies
 * the single registered listener with the entry's type. Reads never create entries: a missing key
 * answers NONE, "" or CacheItem.empty(). The map crosses process boundaries as its JSON text, the
 * same form that AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.mivorio.dev689882.app735469;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: URL to CacheItem. Every put creates the entry when needed and tells the
 * listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so toJson writes the entries in the order they were
     * first put.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener is held; addListener replaces the previous one rather than adding to it.
     */
    private CacheStore.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the existing item for the key, or creates, stores and returns a new default one, so
     * callers can assign fields directly on the result.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyPut(String key) {
        if (listener != null) {
            // Always called after put has run for this key, so items.get(key) is not null here.
            listener.onItemPut(key, items.get(key).type);
        }
    }

    @Override
    public String getCacheDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    @Override
    public void addListener(CacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void putInt(String key, int value) {
        put(key).position = value;
        notifyPut(key);
    }

    @Override
    public void putIntWithType(String key, int value, CacheItem.CacheItemType type) {
        CacheItem item = put(key);
        item.position = value;
        item.type = type;
        notifyPut(key);
    }

    @Override
    public void putType(String key, CacheItem.CacheItemType type) {
        put(key).type = type;
        notifyPut(key);
    }

    @Override
    public void putString(String key, String value) {
        put(key).filePath = value;
        notifyPut(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key).downloaded = value;
        notifyPut(key);
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A downloaded entry with a stored file path. */
    @Override
    public boolean isValid(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    @Override
    public CacheItem.CacheItemType getType(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.type : CacheItem.CacheItemType.NONE;
    }

    /** The stored local path of the entry, "" when none. */
    @Override
    public String getString(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The stored path, or the path the file would get. */
    @Override
    public String getFilePath(String key) {
        String stored = getString(key);
        // For a key that was never stored, getString gives "" and the computed target path from
        // getUrl is returned instead.
        return stored.length() > 0 ? stored : getUrl(key);
    }

    /** The local target path of a URL: its file name, made unique by the URL's hash. */
    @Override
    public String getUrl(String key) {
        // The hex hash prefix keeps two URLs that end in the same file name apart. For example, a
        // key whose hashCode() is 255 gives the prefix "ff_" before the guessed name.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each item becomes a nested object. Its type is stored by enum name, which fromJson
            // reads back with valueOf.
            json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath).put("position", item.position)
                    .put("downloaded", item.downloaded).put("type", item.type.name()));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing field throws JSONException, and an unknown type name makes valueOf throw
        // IllegalArgumentException. Either one fails the whole load.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject source = json.getJSONObject(key);
            // Goes through put, so a repeated key reuses one entry. A fresh map has no listener,
            // so nothing is notified while loading.
            CacheItem item = map.put(key);
            item.filePath = source.getString("filePath");
            item.position = source.getInt("position");
            item.downloaded = source.getBoolean("downloaded");
            item.type = CacheItem.CacheItemType.valueOf(source.getString("type"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole map is parceled as one JSON string, which createFromParcel parses back
            // with fromJson.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            // Wrapped in an unchecked exception because writeToParcel cannot declare
            // JSONException.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
