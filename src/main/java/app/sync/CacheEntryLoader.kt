/*
 * Reads up to a given number of entries from the in-memory string cache and turns each
 * "language|string" key and its value into a CacheEntry. Each entry also gets an access count and
 * a last-access time, read from the preferences store under keys built from the full cache key.
 * The list is then sorted with AccessCountComparator.
 */
package app.sync

import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.models.CacheEntry
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun loadCacheEntries(limit: Int): List<CacheEntry> {
    val entries = mutableListOf<CacheEntry>()

    val cache = StringProvider.memoryCache ?: return emptyList()

    // The limit is applied before malformed keys are filtered out, so skipped keys still count
    // toward it; a negative limit makes take throw.
    cache.snapshot()
        .entries
        .take(limit)
        .forEach { (key, value) ->
            // Cache keys have the form "<language>|<string>"
            val parts = key.split("|", limit = 2)
            // Only the first "|" splits, so "en|a|b" gives language "en" and string "a|b"; keys
            // without "|" are skipped.
            if (parts.size == 2) {
                val langCode = parts[0]
                val originalString = parts[1]

                // Usage stats stay null when no preferences store is set or reading fails
                val accessCount: Int? = try {
                    StringProvider.keyValueStore?.let { sdkPrefs ->
                        val accessCountKey = intPreferencesKey("access_count_$key")
                        // The catch turns a failing read into empty preferences, so that case
                        // gives 0, the same as a count that was never stored.
                        with(sdkPrefs) { context.dataStore }.data
                            .catch { emit(emptyPreferences()) }
                            .map { it[accessCountKey] ?: 0 }
                            .first()
                    }
                } catch (_: Exception) { null }

                // Read the same way as the count, under "last_access_" plus the full cache key.
                val lastAccessTime: Long? = try {
                    StringProvider.keyValueStore?.let { sdkPrefs ->
                        val lastAccessKey = longPreferencesKey("last_access_$key")
                        with(sdkPrefs) { context.dataStore }.data
                            .catch { emit(emptyPreferences()) }
                            .map { it[lastAccessKey] ?: 0L }
                            .first()
                    }
                } catch (_: Exception) { null }

                entries.add(
                    CacheEntry(
                        originalString = originalString,
                        localizedValue = value,
                        languageCode = langCode,
                        accessCount = accessCount,
                        lastAccessTime = lastAccessTime
                    )
                )
            }
        }

    return entries.sortedWith(AccessCountComparator())
}
