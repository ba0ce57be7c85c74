/*
 * Declares a named cache session. Callers store int, string, boolean and CacheItem.CacheState
 * values under string ids, look up values, paths, states and items by id, and register listeners
 * that are told when the state of an id changes.
 */
package com.mivorio.dev710560.app757509;

/**
 * Cache session interface
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface CacheSession {

    /**
     * Callback interface
     */
    interface Listener {
        /**
         * Single type change notification
         */
        void onTypeChanged(String id, CacheItem.CacheState type);
    }

    String getName();
    void addListener(Listener l);

    void putInt(final String id, final int value);
    void putIntTyped(final String id, final int value, CacheItem.CacheState type);
    void putType(final String id, CacheItem.CacheState type);
    void putString(final String id, final String value);
    void putBoolean(final String id, final boolean value);

    String getStringValue(final String id);
    // Takes a source URL rather than an id, unlike the other lookups here.
    String getPath(String sourceUrl);
    String getDownloadPath(final String id);
    CacheItem.CacheState getType(String id);
    boolean contains(String id);
    boolean isCached(String id);
    CacheItem getItem(String id);
}
