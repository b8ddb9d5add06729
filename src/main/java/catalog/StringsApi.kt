package catalog

import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.ApiResponse
import com.solrinia.sdk.models.DeltaResponse
import com.solrinia.sdk.models.FullCatalogResponse
import com.solrinia.sdk.models.MetaResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Internal Retrofit interface for the client endpoints.
 *
 * These endpoints are used by the SDK for:
 * - Fetching supported languages
 * - Getting global string metadata
 * - Pulling delta updates
 * - Downloading full catalogs
 */
public interface StringsApi { 

    /**
     * Endpoint: `/client/languages`
     *
     * Fetches the list of supported languages.
     *
     * @param onlyActive Whether to include only `"active"` languages.
     * @return A [List] of language metadata.
     */
     @GET("client/languages")
    public suspend fun getLanguages(
        @Query("onlyActive") onlyActive: Boolean
    ): Response<ApiResponse<List<ActiveLanguage>>>

    /**
     * Endpoint: `/client/strings/meta`
     *
     * Fetches metadata for the specified language.
     * Supports ETag-based caching.
     *
     * @param languageCode Language code to fetch metadata for.
     * @param ifNoneMatch Optional `If-None-Match` ETag.
     * @return The [MetaResponse].
     */
    @GET("client/strings/meta")
    public suspend fun getMeta(
        @Query("languageCode") languageCode: String,
        @Header("If-None-Match") ifNoneMatch: String?
    ): Response<MetaResponse>

    /**
     * Endpoint: `/client/strings/updates`
     *
     * Fetches delta updates since a given timestamp.
     * Supports optional pagination and caching.
     *
     * @param languageCode Language code.
     * @param since Timestamp to fetch updates since.
     * @param cursor Pagination cursor
     * @param limit Max items to return.
     * @param ifNoneMatch Optional `If-None-Match` ETag.
     * @return Wrapped [DeltaResponse].
     */
    @GET("client/strings/updates")
    public suspend fun getUpdates(
        @Query("languageCode") languageCode: String,
        @Query("since") since: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int?,
        @Header("If-None-Match") ifNoneMatch: String?
    ): Response<DeltaResponse>

    /**
     * Endpoint: `/client/strings/catalog`
     *
     * Fetches a full catalog of string translations.
     * Supports ETag-based caching.
     *
     * @param languageCode Language code.
     * @param ifNoneMatch Optional `If-None-Match` ETag.
     * @return Wrapped [FullCatalogResponse].
     */
    @GET("client/strings/catalog")
    public suspend fun getFullCatalog(
        @Query("languageCode") languageCode: String,
        @Header("If-None-Match") ifNoneMatch: String?
    ): Response<FullCatalogResponse>
}
