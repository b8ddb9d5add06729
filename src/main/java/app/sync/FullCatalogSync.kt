/*
 * Downloads the whole catalog for one language and reports whether that worked. It reads the
 * stored catalog ETag from the preference store and passes it to CatalogLoader, which runs on the
 * IO dispatcher. When new data arrives, it writes the catalog into the database, saves the new
 * ETag, calls updateLastNetworkFetch and clears the language cache. A NotModified reply only
 * updates the last fetch. Errors and exceptions are logged and give false.
 */
package app.sync

import android.util.Log
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.models.ApiResult
import app.preferences.AppPreferences
import androidx.datastore.preferences.core.emptyPreferences
import catalog.CatalogLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal class FullCatalogSync(
    private val language: String,
) {
    suspend fun run(): Boolean {
        try {
            val prefsManager = StringProvider.keyValueStore
            // With no key-value store the etag stays null, and CatalogLoader receives it as null.
            val etag =
                if (prefsManager != null) {
                    with(prefsManager) { context.dataStore }
                        .data
                        // An unreadable store counts as having no stored ETag
                        .catch { emit(emptyPreferences()) }
                        .map { it[AppPreferences.CATALOG_ETAG_KEY] }
                        .first()
                } else {
                    null
                }

            // A null client throws here, and the catch below turns that into false.
            val networkClient = StringProvider.networkClient!!
            val result =
                withContext(Dispatchers.IO) {
                    CatalogLoader(
                        scope = this,
                        languageCode = language,
                        repository = networkClient,
                        etag = etag,
                    ).load()
                }

            when (result) {
                is ApiResult.Success -> {
                    val catalogData = result.data
                    // The database is updated before the new ETag is saved. If this update throws,
                    // the old ETag stays stored and the next run sends it again.
                    StringProvider.updateDatabaseFromCatalog(catalogData, language)
                    result.etag?.let { newETag ->
                        StringProvider.keyValueStore?.updatePreference(AppPreferences.CATALOG_ETAG_KEY, newETag)
                    }
                    StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                    // The cache is cleared only after the database holds the new catalog.
                    StringProvider.clearLanguageCache(language)
                    return true
                }
                is ApiResult.NotModified -> {
                    // NotModified changes no stored catalog data but still counts as a successful
                    // fetch.
                    StringProvider.keyValueStore?.updateLastNetworkFetch(language)
                    return true
                }
                is ApiResult.Error -> {
                    Log.e("SolriniaSDK", "Full catalog sync failed for $language: ${result.message}")
                    return false
                }
                is ApiResult.NetworkError -> {
                    Log.e("SolriniaSDK", "Full catalog network error for $language: ${result.exception.message}")
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(
                "SolriniaSDK",
                formatError("Exception during full catalog sync for $language: ", e),
                e,
            )
            return false
        }
    }
}
