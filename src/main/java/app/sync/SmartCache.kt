/*
 * Caches string entries in an LRU cache whose weight grows with key and value length and shrinks
 * for current-language, frequent and recent keys. Side maps hold access counts, last-access times
 * and memoised weights. putAndTrack records the access before inserting so sizeOf can weigh it.
 * entryRemoved clears that data for dropped keys, and evictLowestImportance removes keys ranked by
 * importanceScore.
 */
package app.sync

import androidx.collection.LruCache
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class SmartCache(
    val maxSize: Int,
) : LruCache<String, String>(maxSize) {
    @Volatile
    var currentLanguage: String? = null
    val accessCounts = EvictingCountMap(this)
    val lastAccessTimes = LastAccessMap(this)
    val languageAccessCounts = ConcurrentHashMap<String, Int>(16)
    val sizeCache = BoundedSizeMap(this)

    override fun sizeOf(key: String, value: String): Int {
        // A weight is memoised when first computed and then reused, so LruCache subtracts the same
        // size it added, even after counts and times change.
        sizeCache[key]?.let { return it }
        val baseSize = key.length + value.length
        val priorityMultiplier =
            when {
                key.startsWith("$currentLanguage|") -> 1
                else -> 2
            }
        val accessCount = accessCounts[key] ?: 0
        val frequencyMultiplier =
            when {
                accessCount > 10 -> 1
                accessCount > 5 -> 2
                accessCount > 2 -> 3
                else -> 4
            }
        val lastAccess = lastAccessTimes[key] ?: 0L
        val recencyMultiplier =
            when {
                System.currentTimeMillis() - lastAccess < 300_000 -> 1
                else -> 2
            }
        // Example: putAndTrack("en|a", "abcdef") with currentLanguage "en" records one recent
        // access. That gives 10 × 1 × 4 × 1 = 40, so the weight is 10.
        val smartScore = baseSize * priorityMultiplier * frequencyMultiplier * recencyMultiplier
        val adjustedScore = max(1, smartScore / 4)
        sizeCache[key] = adjustedScore
        return adjustedScore
    }

    fun putAndTrack(key: String, value: String) {
        // Recording first lets sizeOf, which runs inside put, see this access.
        recordAccess(key)
        super.put(key, value)
    }

    internal fun recordAccess(key: String) {
        val timestamp = System.currentTimeMillis()
        accessCounts.compute(key, CountIncrementer)
        lastAccessTimes[key] = timestamp
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: String, newValue: String?) {
        // Tracking data leaves with the entry when it is evicted or removed. A replaced entry keeps
        // it, so its memoised weight still matches what put added to the size.
        super.entryRemoved(evicted, key, oldValue, newValue)
        if (newValue != null) return
        accessCounts.remove(key)
        lastAccessTimes.remove(key)
        sizeCache.remove(key)
        // Keys without '|' give an empty prefix and never touch languageAccessCounts.
        val prefix = key.substringBefore("|", "")
        // The language count goes only when no remaining entry shares the prefix.
        if (prefix.isNotEmpty() && snapshot().keys.none { it.startsWith("$prefix|") }) {
            languageAccessCounts.remove(prefix)
        }
    }

    fun evictLowestImportance(count: Int) {
        // Entries sort lowest score first, so take(count) removes the least important. A count
        // above the size removes all, and a negative count makes take throw.
        val entries = snapshot().entries.toList()
        val sortedByImportance = entries.sortedWith(ImportanceComparator(this))
        sortedByImportance.take(count).forEach { (key, _) ->
            remove(key)
        }
    }

    companion object {
        fun importanceScore(cache: SmartCache, key: String): Float {
            val isCurrentLanguage = key.substringBefore("|") == cache.currentLanguage
            val frequency = cache.accessCounts[key] ?: 0
            val lastAccess = cache.lastAccessTimes[key] ?: 0L
            val recency = lastAccess > System.currentTimeMillis() - 300_000
            var score = 0f
            if (isCurrentLanguage) score += 100f
            score += frequency * 10f
            if (recency) score += 50f
            // A current-language key with 3 accesses, used a minute ago, scores 100 + 30 + 50 =
            // 180.
            return score
        }

        // Drops tracking data for keys that are no longer cached and were last used over an hour ago
        fun evictStaleEntries(cache: SmartCache) {
            val cutoffTime =
                System.currentTimeMillis() - 3_600_000
            var removed = 0
            val iterator = cache.lastAccessTimes.entries.iterator()
            // At most maxSize / 4 records go per call; below 4 that limit is 0 and nothing is
            // pruned.
            while (iterator.hasNext() && removed < cache.maxSize / 4) {
                val (key, time) = iterator.next()
                if (time < cutoffTime && !cache.snapshot().containsKey(key)) {
                    iterator.remove()
                    cache.accessCounts.remove(key)
                    cache.sizeCache.remove(key)
                    removed++
                }
            }
        }
    }
}
