/*
 * Keeps app settings in a single preferences DataStore named "solrinia_preferences", with typed
 * keys for locale, theme, sync bookkeeping, ETags, feature-flag overrides and developer options.
 * Writes go through updatePreference, which logs and rethrows any failure. The other writers build
 * per-language or per-cache-key names and delegate to it. incrementAccessCount runs its
 * read-then-write under a companion-level mutex. Known languages are stored as a string set, so
 * reportDeletedLanguages can compare it with a fresh response before updateKnownLanguages replaces
 * it.
 */
package app.preferences

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AppPreferences(internal val context: Context) {

    /**
     * Declared as an extension inside the class, so only AppPreferences code can reach it, and
     * every read and write below goes through context.dataStore.
     */
    internal val Context.dataStore by preferencesDataStore(name = "solrinia_preferences")

    companion object {
        // Volatile so that a reference written by one thread is seen by other threads without
        // extra locking.
        @Volatile
        internal var instance: AppPreferences? = null

        // Held while a count is read and written back, so concurrent increments are not lost.
        private val accessCountLock = Mutex()

        internal val LOCALE_KEY = stringPreferencesKey("device_locale")
        internal val LANGUAGE_OVERRIDE_KEY = stringPreferencesKey("language_override")
        internal val THEME_PREFERENCE_KEY = stringPreferencesKey("theme_preference")
        private val BASE_URL_KEY = stringPreferencesKey("base_url")
        internal val META_ETAG_KEY = stringPreferencesKey("meta_etag")
        internal val CATALOG_ETAG_KEY = stringPreferencesKey("catalog_etag")
        internal val SYNC_INTERVAL_KEY = intPreferencesKey("sync_interval_minutes")
        private val LAST_SYNC_TIMESTAMP_KEY = longPreferencesKey("last_sync_timestamp")
        private val LAST_SUCCESSFUL_SYNC_KEY = longPreferencesKey("last_successful_sync")
        internal val SYNC_RETRY_COUNT_KEY = intPreferencesKey("sync_retry_count")
        private val UPDATES_ETAG_KEY = stringPreferencesKey("updates_etag")
        private val KNOWN_LANGUAGES_KEY = stringSetPreferencesKey("known_languages")

        // Feature flag overrides
        internal val V2_ENABLED_OVERRIDE_KEY = booleanPreferencesKey("v2_enabled_override")
        internal val FALLBACK_ENABLED_OVERRIDE_KEY = booleanPreferencesKey("fallback_enabled_override")
        internal val DEBUG_MODE_OVERRIDE_KEY = booleanPreferencesKey("debug_mode_override")
        internal val PERFORMANCE_LOGGING_OVERRIDE_KEY = booleanPreferencesKey("performance_logging_override")

        // Developer preferences
        internal val PERFORMANCE_METRICS_ENABLED_KEY = booleanPreferencesKey("performance_metrics_enabled")
        internal val DEBUG_LOGGING_ENABLED_KEY = booleanPreferencesKey("debug_logging_enabled")
        internal val CACHE_STATS_ENABLED_KEY = booleanPreferencesKey("cache_stats_enabled")
        internal val NETWORK_MONITORING_ENABLED_KEY = booleanPreferencesKey("network_monitoring_enabled")
        internal val CACHE_SIZE_LIMIT_MB_KEY = intPreferencesKey("cache_size_limit_mb")
        internal val CACHE_EXPIRY_HOURS_KEY = intPreferencesKey("cache_expiry_hours")
        internal val AUTO_CACHE_CLEANUP_ENABLED_KEY = booleanPreferencesKey("auto_cache_cleanup_enabled")
    }

    /**
     * Each call is its own edit transaction. The exception is logged with the key's name and then
     * rethrown, so callers still see the failure.
     */
    suspend fun <T> updatePreference(key: Preferences.Key<T>, value: T) {
        try {
            context.dataStore.edit { prefs ->
                prefs[key] = value
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Failed to update preference ${key.name}: ${e.message}", e)
            throw e
        }
    }

    /** Stores the current time as the last network fetch time for the given language. */
    suspend fun updateLastNetworkFetch(lang: String) {
        // Each language gets its own key, holding epoch milliseconds.
        updatePreference(longPreferencesKey("last_network_fetch_$lang"), System.currentTimeMillis())
    }

    /**
     * The mutex lives in the companion object, so calls from every instance are serialized across
     * the read and both writes. For example, two concurrent calls on a stored 4 return 5 and 6
     * rather than both returning 5.
     */
    suspend fun incrementAccessCount(cacheKey: String): Int = accessCountLock.withLock {
        val countKey = intPreferencesKey("access_count_$cacheKey")
        val currentCount =
            context.dataStore.data
                .catch { exception ->
                    Log.e("SolriniaSDK", "Failed to read preference ${countKey.name}", exception)
                    // A failed read is treated as an empty store, so the count restarts from 0 and
                    // this call returns 1 instead of throwing.
                    emit(emptyPreferences())
                }
                .map { prefs -> prefs[countKey] ?: 0 }
                .first()

        // The count and the timestamp are written in two separate edits. If the timestamp write
        // throws, the new count is already saved. The return inside let exits the whole function.
        currentCount.inc().let { newCount ->
            updatePreference(countKey, newCount)
            updatePreference(longPreferencesKey("last_access_$cacheKey"), System.currentTimeMillis())
            return newCount
        }
    }

    suspend fun getKnownLanguages(): Set<String> {
        // A missing key gives an empty set. There is no catch here, so read errors reach the
        // caller.
        return context.dataStore.data.first()[KNOWN_LANGUAGES_KEY] ?: emptySet()
    }

    suspend fun updateKnownLanguages(languages: Set<String>) {
        updatePreference(KNOWN_LANGUAGES_KEY, languages)
    }

    /**
     * Detect and report deleted languages by comparing against the known languages set.
     * Call this before updating with a new response to identify any deletions.
     *
     * @param currentLanguages The current language codes from the API response
     * @return Set of language codes that have been deleted
     */
    suspend fun reportDeletedLanguages(currentLanguages: Set<String>): Set<String> {
        // Reads the stored set as it was before this response is saved, which is why the order
        // matters.
        val knownLanguages = getKnownLanguages()
        // Plain set subtraction keeps only languages that have disappeared. For example, known
        // {en, fr, de} minus current {en, de, it} gives {fr}, and the new "it" is ignored.
        val deletedLanguages = knownLanguages - currentLanguages

        if (deletedLanguages.isNotEmpty()) {
            // A warning is logged only when something was removed. The result is returned either
            // way, and an empty set means no deletions.
            Log.w("SolriniaSDK", "Detected ${deletedLanguages.size} deleted languages: ${deletedLanguages.joinToString(", ")}")
        }

        return deletedLanguages
    }
}
