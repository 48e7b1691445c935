/*
 * Contract for a key-value cache of ints, strings, booleans and typed entries, where keys lead to
 * CacheItem records with a file path and URL, and listeners are told the key and type of a put.
 */
package com.mivorio.dev689882.app735469;

public interface CacheStore {
    String getCacheDirectory();

    interface Listener {
        public void onItemPut(String key, CacheItem.CacheItemType type);
    }

    public void addListener(Listener listener);

    public void putInt(String key, int value);

    /**
     * Stores the value and its item type under one key in a single call.
     */
    public void putIntWithType(String key, int value, CacheItem.CacheItemType type);

    public void putType(String key, CacheItem.CacheItemType type);

    public void putString(String key, String value);

    public void putBoolean(String key, boolean value);

    public boolean contains(String key);

    public boolean isValid(String identifier);

    public CacheItem.CacheItemType getType(String key);

    public String getString(String key);

    CacheItem getItem(String filename);

    public String getFilePath(String key);

    public String getUrl(String key);
}
