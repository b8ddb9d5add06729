/*
 * Holds per-key access counts; at twice the cache's maxSize entries, each put first prunes stale
 * tracking data.
 */
package app.sync

import app.sync.SmartCache.Companion.evictStaleEntries
import java.util.concurrent.ConcurrentHashMap

class EvictingCountMap(
    private val cache: SmartCache,
) : ConcurrentHashMap<String, Int>() {
    override fun put(key: String, value: Int): Int? {
        if (size >= cache.maxSize * 2) {
            evictStaleEntries(cache)
        }
        return super.put(key, value)
    }
}
