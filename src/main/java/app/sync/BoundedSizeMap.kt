/*
 * Memoises per-key weights for a SmartCache, emptying itself entirely whenever it already holds
 * maxSize entries.
 */
package app.sync

import java.util.concurrent.ConcurrentHashMap

class BoundedSizeMap(
    private val cache: SmartCache,
) : ConcurrentHashMap<String, Int>() {
    override fun put(key: String, value: Int): Int? {
        if (size >= cache.maxSize) {
            clear()
        }
        return super.put(key, value)
    }
}
