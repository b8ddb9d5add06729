package catalog

import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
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
            // Started only once registered, so the fetch's own removal always comes after this
            // registration. Its own Job, not the caller's, keeps it running for the loads that
            // joined it when this caller is cancelled.
            val deferred = scope.async(Job(), start = CoroutineStart.LAZY) {
                val task = CatalogFetchTask(
                    etag = etag,
                    repository = repository,
                    cacheKey = cacheKey,
                    languageCode = languageCode
                )
                task.run()
            }
            // Registered so later loads for this language join this request rather than starting
            // another; a load that registered first in the meantime is joined instead.
            val running = repository.inFlightRequests.putIfAbsent(cacheKey, deferred)
            if (running != null) deferred.cancel()
            (running ?: deferred).await()
        }
    }
}
