/*
 * Holds last-access timestamps per key; at twice the cache's maxSize entries, each put first
 * prunes stale tracking data.
 */
package app.sync

import app.sync.SmartCache.Companion.evictStaleEntries
import java.util.concurrent.ConcurrentHashMap

class LastAccessMap(
    private val cache: SmartCache,
) : ConcurrentHashMap<String, Long>() {
    override fun put(key: String, value: Long): Long? {
        if (size >= cache.maxSize * 2) {
            evictStaleEntries(cache)
        }
        return super.put(key, value)
    }
}
