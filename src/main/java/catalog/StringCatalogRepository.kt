package catalog

import android.util.Log
import hashing.EntryFormatter
import hashing.Hashing
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.DeltaData
import kotlinx.coroutines.Deferred
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Internal implementation of the string catalog repository.
 *
 * It holds the [StringsApi] used for the `/client/strings/...` endpoints together with the
 * shared state that catalog requests rely on.
 *
 * Responsibilities:
 * - Provide the size limits enforced against the response `Content-Length`
 * - Perform optional integrity verification using checksums
 * - Manage concurrent request deduplication via coroutines [inFlightRequests]
 * - Cache ETag headers to avoid redundant downloads
 */

public class StringCatalogRepository internal constructor(public val api: StringsApi) {

    // Running catalog requests by cache key, shared so concurrent loads are deduplicated.
    val inFlightRequests = ConcurrentHashMap<String, Deferred<ApiResult<CatalogData>>>()
    // Last ETag received per cache key.
    val etagsByKey = ConcurrentHashMap<String, String>(100)

    /**
     * Default size limits in bytes for each endpoint type.
     *
     * Responses larger than these are rejected.
     *
     * - `catalog`: 10 MB – Full string catalog
     * - `updates`: 5 MB – Delta updates, possibly paginated
     * - `meta`: 1 KB – Small JSON metadata
     */
    public val sizeLimits: Map<String, Long> = mapOf(
        "catalog" to (10 * 1024 * 1024L), // 10MB
        "updates" to (5 * 1024 * 1024L), // 5MB
        "meta" to 1024L // 1KB
    )

    /**
     * Returns a 413 error when the response declares a `Content-Length` above the limit for
     * [kind], else null.
     *
     * A missing or non-numeric Content-Length counts as 0, so only responses that declare a size
     * above the limit are rejected. A kind with no entry in [sizeLimits] is never rejected.
     */
    internal fun sizeLimitError(response: retrofit2.Response<*>, kind: String): ApiResult.Error? {
        val contentLength = response.headers()["Content-Length"]?.toLongOrNull() ?: 0L
        val limit = sizeLimits[kind] ?: Long.MAX_VALUE
        if (contentLength <= limit) return null
        Log.e("SolriniaSDK", "${kind.replaceFirstChar { it.uppercase() }} response too large: $contentLength bytes (max: $limit)")
        return ApiResult.Error(413, "Response too large")
    }

    /**
     * Extracts the ETag from the response headers, removing surrounding quotes if present.
     *
     * Example: `"xyz123"` -> `xyz123`
     *
     * @param response The Retrofit response to inspect.
     * @return A cleaned ETag string or `null` if not present.
     */
    public fun extractEtag(response: retrofit2.Response<*>): String? {
        // A response without an ETag header yields null.
        val etag = response.headers()["ETag"] ?: return null
        // Quotes are stripped only when present at both ends, so a weak tag like W/"abc" is
        // returned unchanged.
        return if (etag.startsWith("\"") && etag.endsWith("\"")) {
            etag.substring(1, etag.length - 1)
        } else etag
    }

    /**
     * Verifies the checksum of the delta list if a checksum is provided.
     *
     * The checksum is calculated based on each string's:
     * - operation
     * - language
     * - key
     * - value (if any)
     * - timestamp
     *
     * @param data The delta payload to verify.
     * @return `true` if checksum is valid, null or blank, `false` if mismatch.
     */
    public fun verifyDeltaChecksum(data: DeltaData): Boolean {
        // A null checksum means no verification and counts as valid.
        val checksum = data.checksum ?: return true

        // Sorting first makes the hash independent of the order the server lists deltas;
        // fingerprints are concatenated with no separator.
        val payload = data.diff.sortedWith(DeltaOrderComparator())
            .joinToString(separator = "", transform = DeltaFingerprinter.instance)
        // A blank checksum is accepted like a missing one, with only a warning logged.
        if (checksum.isNotBlank()) {
        
            val hash = Hashing.sha256Hex(payload)
            // Case-insensitive, so an uppercase hex checksum matches the computed digest.
            val isValid = hash.equals(checksum, ignoreCase = true)

            if (!isValid) {
                Log.e("SolriniaSDK", "Checksum mismatch - Expected: $checksum, Actual: $hash")
            }

            return isValid
        } else {
            Log.w("SolriniaSDK", "Empty checksum provided for verification")
            return true
        }
    }

    /**
     * Verifies the checksum of the full catalog data if a checksum is provided.
     *
     * The hash input is built from the string entries sorted by key (for deterministic order).
     *
     * @param data The full catalog payload to verify.
     * @return `true` if checksum is valid, null or blank, `false` if mismatch.
     */
    public fun verifyCatalogChecksum(data: CatalogData): Boolean {
        val checksum = data.checksum ?: return true

        val stringsMap = data.strings

        // Sorting by key makes the hash independent of the map's iteration order.
        val payload = stringsMap.entries
            .sortedBy { it.key }
            .joinToString(separator = "", transform = EntryFormatter)
        if (checksum.isNotBlank()) {
         val hash = Hashing.sha256Hex(payload)
        val isValid = hash.equals(checksum, ignoreCase = true)

            if (!isValid) {
                Log.e("SolriniaSDK", "Catalog checksum mismatch - Expected: $checksum, Actual: $hash")
            }

            return isValid
        } else {
            Log.w("SolriniaSDK", "Empty catalog checksum provided for verification")
            return true
        }
    }
    
    /**
     * Shared SimpleDateFormat.
     * Configured for UTC + Zulu time.
     */
    companion object {
        /**
         * Locale.US keeps month and digit formatting fixed regardless of device locale, and UTC
         * makes the literal 'Z' suffix accurate.
         */
        val TIMESTAMP_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
