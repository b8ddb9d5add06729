package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Delta updates response
 */
data class DeltaResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: DeltaData,
    @SerializedName("message") val message: String? = null
)
