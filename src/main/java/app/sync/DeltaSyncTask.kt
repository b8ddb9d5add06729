/*
 * Runs one delta sync for a language, fetching changes since a timestamp on the IO dispatcher and
 * acting on the returned ApiResult. Success and NotModified record the language's last network
 * fetch and return true; a non-empty delta is applied and the language cache cleared first. A
 * server Error hands off to the full catalog sync, whose Boolean becomes the result, while a
 * network error or any thrown exception is logged and yields false.
 */
package app.sync

import android.util.Log
import catalog.DeltaFetch
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.models.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Use case: Perform delta sync (fetch only changes since last update).
 *
 * Falls back to a full catalog sync when the server reports an error.
 */
internal class DeltaSyncTask(
    private val language: String,
    private val since: Long
) {
    /**
     * Run delta sync.
     *
     * @return true if successful
     */
    suspend fun run(): Boolean {
        return try {
            // If no network client is set, !! throws and the catch below returns false.
            val client = StringProvider.networkClient!!
            val result = withContext(Dispatchers.IO) {
                DeltaFetch(client, language, since, limit = 1000).invoke()
            }
            return when (result) {
                is ApiResult.Success -> {
                    val deltaItems = result.data
                    if (deltaItems.isEmpty()) {
                        StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                        true
                    } else {
                        StringProvider.applyDeltaUpdates(deltaItems, language)
                        StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                        // Runs after the delta is applied, so the language's cache no longer holds
                        // values from before it.
                        StringProvider.clearLanguageCache(language)
                        true
                    }
                }
                is ApiResult.NotModified -> {
                    StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                    true
                }
                is ApiResult.Error -> {
                    Log.w("SolriniaSDK", "Delta sync failed for $language (${result.code}): ${result.message} - falling back to full catalog")
                    StringProvider.performFullCatalogSync(language)
                }
                is ApiResult.NetworkError -> {
                    Log.e("SolriniaSDK", "Delta sync network error for $language: ${result.exception.message}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Exception during delta sync for $language: ${e.message}", e)
            false
        }
    }
}
