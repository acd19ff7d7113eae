/*
 * Shrinks an LruCache to half its maximum size by removing entries from its least recently used
 * end.
 */
package org.tordanex.local;

import android.util.LruCache;

final class CacheMemory {
    static <K,V> void halve(LruCache<K,V> cache) {
        int target = cache.maxSize()/2;
        for (K key : cache.snapshot().keySet()) {
            if (cache.size() <= target) break; cache.remove(key);
        }
    }
    private CacheMemory() {}
}
