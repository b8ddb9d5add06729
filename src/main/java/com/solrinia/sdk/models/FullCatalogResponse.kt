package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Full catalog response
 */
data class FullCatalogResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: CatalogData,
    @SerializedName("message") val message: String? = null
)
