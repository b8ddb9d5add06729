package app.sync

import android.util.Log
import androidx.datastore.preferences.core.intPreferencesKey
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import app.preferences.DefaultPreferenceFlow
import app.preferences.PreferenceReadErrorHandler

/**
 * Utility for loading frequently accessed string keys from access counts.
 *
 * Reads the stored access count of every string key of a language and
 * returns the first N keys after sorting them by their counts.
 */
internal class FrequentKeysLoader(
    private val language: String,
    private val limit: Int
) {
    /**
     * Load frequently accessed keys from access counts.
     *
     * @return Up to [limit] keys with a positive access count, ordered by [EntryValueComparator]
     */
    suspend fun load(): List<String> {
        // Without a key-value store there are no counters to read, so the result is empty instead
        // of an error.
        val prefs = StringProvider.keyValueStore ?: return emptyList()
        val accessCounts = mutableMapOf<String, Int>()

        return try {
            // A missing database skips the scan, and the empty map below yields an empty list.
            StringProvider.database?.stringDao()?.let { dao ->
                dao.getKeysForLanguage(language).forEach { key ->
                    val cacheKey = StringProvider.createCacheKey(language, key)
                    // The counter name is built from the language-specific cache key, so each
                    // language's counts stay separate.
                    val countKey = intPreferencesKey("access_count_$cacheKey")
                    // Missing counters read as 0
                    val count = with(prefs) { context.dataStore }.data
                        .catch(PreferenceReadErrorHandler(countKey))
                        .let { flow -> DefaultPreferenceFlow(flow, countKey, 0) }
                        .first()
                    // Keys never accessed are left out, so fewer than limit keys may be returned.
                    if (count > 0) {
                        accessCounts[key] = count
                    }
                }
            }

            accessCounts.entries
                .sortedWith(EntryValueComparator())
                .take(limit)
                .map { it.key }
        } catch (e: Exception) {
            // Any failure discards the counts gathered so far and returns an empty list.
            Log.w("SolriniaSDK", "Failed to get frequently accessed strings for $language: ${e.message}")
            emptyList()
        }
    }
}
