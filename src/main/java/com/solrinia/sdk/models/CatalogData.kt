package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Catalog data
 */
data class CatalogData(
    @SerializedName("etag") val etag: String,
    @SerializedName("lastUpdated") val lastUpdated: String,
    @SerializedName("strings") val strings: Map<String, String>,
    @SerializedName("metadata") val metadata: CatalogMetadata? = null,
    @SerializedName("checksum") val checksum: String? = null
)
