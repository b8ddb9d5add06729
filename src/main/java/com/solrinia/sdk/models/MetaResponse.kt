package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Catalog metadata response
 */
data class MetaResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: CatalogMetadata,
    @SerializedName("message") val message: String? = null
)
