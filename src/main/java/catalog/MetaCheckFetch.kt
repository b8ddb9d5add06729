/*
 * Asks the server for one language's catalog metadata and sends the last known ETag, so the server
 * can answer 304 when nothing changed. The response becomes Success with the data and new ETag,
 * NotModified, Error for a bad status or body, or NetworkError for any exception.
 */
package catalog

import android.util.Log
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogMetadata

/**
 * Fetches the catalog metadata of one language, sending the ETag it was last seen with.
 */
internal class MetaCheckFetch(
    private val networkClient: StringCatalogRepository,
    private val language: String,
    private val currentETag: String?,
) {
    suspend fun fetch(): ApiResult<CatalogMetadata> {
        return try {
            logDebug("Getting meta for language: $language (ETag: $currentETag)")
            val response = networkClient.api.getMeta(language, currentETag)

            // A size-limit error found by the repository is returned before the status code is
            // looked at.
            networkClient.sizeLimitError(response, "meta")?.let { return it }

            when (response.code()) {
                200 -> {
                    val body = response.body()
                    if (body?.success == true) {
                        ApiResult.Success(body.data, networkClient.extractEtag(response))
                    } else {
                        // A 200 whose body is missing or unsuccessful is still an error, reported
                        // with code 200.
                        ApiResult.Error(200, body?.message ?: "Unknown error")
                    }
                }
                304 -> ApiResult.NotModified(networkClient.extractEtag(response))
                else -> ApiResult.Error(response.code(), response.message())
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Meta network error: ${e.message}")
            ApiResult.NetworkError(e)
        }
    }
}
