/*
 * Downloads every change to one language's strings since a given time, page by page, and gathers
 * them into one result. Each page goes through the repository's checks in turn: size-limit error,
 * status code, a successful body, then the delta checksum. The first check that fails ends the
 * whole fetch, and pages already gathered are discarded. Any exception becomes a NetworkError.
 */
package catalog

import android.util.Log
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.StringUpdate
import java.util.Date

/**
 * Fetches the updates of one language since a time, following the server's pages.
 */
internal class DeltaFetch(
    private val client: StringCatalogRepository,
    private val language: String,
    private val since: Long,
    private val limit: Int,
) {
    suspend operator fun invoke(): ApiResult<List<StringUpdate>> {
        return try {
            // Every use of the shared formatter locks on it, so concurrent fetches never use it at
            // the same time.
            val sinceText = synchronized(StringCatalogRepository.TIMESTAMP_FORMAT) {
                StringCatalogRepository.TIMESTAMP_FORMAT.format(Date(since))
            }
            val updates = mutableListOf<StringUpdate>()
            var cursor: String? = null
            var etag: String?
            do {
                logDebug("Getting updates for language: $language since $sinceText (cursor: $cursor)")
                val response = client.api.getUpdates(language, sinceText, cursor, limit, null)

                client.sizeLimitError(response, "updates")?.let { return it }
                // The ETag is read from each page, so the one returned with Success belongs to the
                // last page.
                etag = client.extractEtag(response)
                when (response.code()) {
                    200 -> {}
                    304 -> return ApiResult.NotModified(etag)
                    else -> return ApiResult.Error(response.code(), response.message())
                }
                val body = response.body()
                if (body?.success != true) {
                    return ApiResult.Error(200, body?.message ?: "Unknown error")
                }
                if (!client.verifyDeltaChecksum(body.data)) {
                    return ApiResult.Error(500, "Delta integrity verification failed")
                }
                updates += body.data.updates
                // Paging stops when the server reports no more pages or sends no next cursor.
                cursor = body.data.nextCursor
            } while (body.data.hasMore && cursor != null)

            logDebug("Delta received - ${updates.size} updates for $language")
            ApiResult.Success(updates, etag)
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Delta network error: ${e.message}")
            ApiResult.NetworkError(e)
        }
    }
}
