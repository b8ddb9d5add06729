/*
 * Performs one conditional download of the full string catalog for a language and maps the HTTP
 * outcome to an ApiResult. The repository supplies the API, the shared ETag cache, size checks,
 * ETag parsing and checksum verification. On every exit path the task clears its cache key from
 * the repository's in-flight map.
 */
package catalog

import android.util.Log
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData

/**
 * Encapsulates the logic for fetching the full string catalog over the network.
 *
 * This is an internal coroutine task responsible for:
 * - Determining the effective ETag (passed-in or cached);
 * - Calling the `/client/strings/catalog` endpoint;
 * - Applying size limits based on `Content-Length`;
 * - Handling standard HTTP semantics (200, 304, etc.);
 * - Verifying checksums via [StringCatalogRepository].
 */
internal class CatalogFetchTask(
    private val etag: String?,
    private val repository: StringCatalogRepository,
    private val cacheKey: String,
    private val languageCode: String,
) {

    suspend fun run(): ApiResult<CatalogData> {
        return try {
            // A passed-in ETag wins over the cached one for this key; with neither, the request
            // carries no known ETag.
            val effectiveETag = etag ?: repository.etagsByKey[cacheKey]
            logDebug("Getting full catalog for language: $languageCode (ETag: $effectiveETag)")

            val response = repository.api.getFullCatalog(languageCode, effectiveETag)

            // An oversized declared Content-Length ends the task with 413 before any status or
            // body is read.
            repository.sizeLimitError(response, "catalog")?.let { return it }

            when (response.code()) {
                200 -> {
                    val body = response.body()
                    if (body?.success == true) {
                        val responseETag = repository.extractEtag(response)
                        // The ETag is cached only for a successful 200 body.
                        responseETag?.let { repository.etagsByKey[cacheKey] = it }

                        val catalog = body.data
                        val checksum = catalog.checksum
                        // A null checksum counts as valid without hashing.
                        val isValid = checksum == null || repository.verifyCatalogChecksum(catalog)

                        if (!isValid) {
                            return ApiResult.Error(500, "Catalog integrity verification failed")
                        }

                        logDebug("Full catalog received - ${catalog.strings.size} strings, ETag: $responseETag")
                        ApiResult.Success(catalog, responseETag)
                    } else {
                        val errorMsg = body?.message ?: "Unknown error"
                        // A 200 whose body is null or reports failure becomes an Error carrying
                        // code 200.
                        ApiResult.Error(200, errorMsg)
                    }
                }

                304 -> {
                    val responseETag = repository.extractEtag(response)
                    logDebug("Catalog not modified - ETag: $responseETag")
                    // A 304 has no body, so the cached ETag map is left unchanged.
                    ApiResult.NotModified(responseETag)
                }

                else -> {
                    Log.e("SolriniaSDK", "Full catalog failed with code: ${response.code()}")
                    ApiResult.Error(response.code(), response.message())
                }
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Full catalog network error: ${e.message}")
            ApiResult.NetworkError(e)
        } finally {
            // Runs after the early returns and exceptions too, so later loads start a fresh
            // request rather than joining this finished one.
            repository.inFlightRequests.remove(cacheKey)
        }
    }
}
