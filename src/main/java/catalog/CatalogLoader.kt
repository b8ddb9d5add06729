package catalog

import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class CatalogLoader(
    private val scope: CoroutineScope,
    private val languageCode: String,
    private val repository: StringCatalogRepository,
    private val etag: String?
) {
    suspend fun load(): ApiResult<CatalogData> {
        // This key is shared with CatalogFetchTask, which removes the entry when the fetch ends;
        // there is one entry per language.
        val cacheKey = "catalog_$languageCode"
        val cachedTask = repository.inFlightRequests[cacheKey]

        // Join an already running request for the same language instead of starting a new one
        if (cachedTask != null) {
            logDebug("Deduplicating catalog request for $languageCode")
            // Joining callers get the same result as the original caller, including errors and
            // NetworkError.
            return cachedTask.await()
        }

        return run {
            val deferred = scope.async {
                val task = CatalogFetchTask(
                    etag = etag,
                    repository = repository,
                    cacheKey = cacheKey,
                    languageCode = languageCode
                )
                task.run()
            }
            // Registered so later loads for this language join this request rather than starting
            // another.
            repository.inFlightRequests[cacheKey] = deferred
            deferred.await()
        }
    }
}
