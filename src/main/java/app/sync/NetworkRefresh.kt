/*
 * Decides how to refresh one language's strings from the network and returns whether the refresh
 * worked. run reads the language's last fetch time and counts its stored strings. If either is
 * missing, it delegates to a full catalog sync. Otherwise checkMeta sends the stored meta ETag.
 * NotModified only updates the last fetch, Success starts a delta sync from the last fetch time,
 * an API error falls back to a full sync, and a network error gives false. run sets lastFetchTime
 * before checkMeta reads it, so checkMeta depends on being called from run.
 */
package app.sync

import android.util.Log
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.models.ApiResult
import app.preferences.AppPreferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import catalog.MetaCheckFetch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal class NetworkRefresh(
    private val language: String,
) {
    /**
     * Overwritten at the start of every run, where 0 means no fetch has been recorded.
     */
    private var lastFetchTime = 0L

    suspend fun run(): Boolean {
        try {
            val prefsManager = StringProvider.keyValueStore
            lastFetchTime =
                if (prefsManager != null) {
                    // The key is built per language, so "en" reads last_network_fetch_en.
                    val lastFetchKey = longPreferencesKey("last_network_fetch_$language")
                    with(prefsManager) { context.dataStore }
                        .data
                        // An unreadable store counts as never having fetched
                        .catch { emit(emptyPreferences()) }
                        .map { it[lastFetchKey] ?: 0L }
                        .first()
                } else {
                    0L
                }

            val database = StringProvider.database
            // A missing database counts as zero strings.
            val hasStrings = (database?.stringDao()?.getStringCountForLanguage(language) ?: 0) > 0

            // Either condition alone forces a full sync. For example, lastFetchTime 0 with 500
            // stored strings counts as a first sync, and so does a stored time with no strings.
            val isFirstSync = lastFetchTime == 0L || !hasStrings
            if (isFirstSync) {
                return StringProvider.performFullCatalogSync(language)
            }

            return checkMeta()
        } catch (e: Exception) {
            Log.e(
                "SolriniaSDK",
                formatError("Exception during network refresh for $language: ", e),
                e,
            )
            return false
        }
    }

    private suspend fun checkMeta(): Boolean {
        val prefsManager = StringProvider.keyValueStore
        val storedEtag =
            if (prefsManager != null) {
                with(prefsManager) { context.dataStore }
                    .data
                    .catch { emit(emptyPreferences()) }
                    .map { it[AppPreferences.META_ETAG_KEY] }
                    .first()
            } else {
                null
            }

        // A null client throws here. checkMeta runs inside run's try, so the exception becomes
        // false there.
        val networkClient = StringProvider.networkClient!!
        val result =
            withContext(Dispatchers.IO) {
                MetaCheckFetch(
                    networkClient = networkClient,
                    language = language,
                    currentETag = storedEtag,
                ).fetch()
            }

        return when (result) {
            is ApiResult.NotModified -> {
                StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                true
            }
            is ApiResult.Success -> {
                // The meta ETag is stored only once the delta sync succeeds, so a failed sync is
                // fetched again on the next check.
                val synced = StringProvider.performDeltaSync(language, lastFetchTime)
                if (synced) result.etag?.let { newETag ->
                    StringProvider.keyValueStore?.updatePreference(AppPreferences.META_ETAG_KEY, newETag)
                }
                synced
            }
            is ApiResult.Error -> {
                // A server error, unlike a network error, falls back to a full catalog sync, and
                // that sync's result becomes the return value.
                Log.w("SolriniaSDK", "Meta check failed for $language (${result.code}): ${result.message} - falling back to full catalog")
                StringProvider.performFullCatalogSync(language)
            }
            is ApiResult.NetworkError -> {
                Log.e("SolriniaSDK", "Meta check network error for $language: ${result.exception.message}")
                // No fetch time or ETag is written, so the next run takes the same path again.
                false
            }
        }
    }
}
