package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * String delta
 */
data class StringDelta(
    @SerializedName("operation") val operation: DeltaOperation,
    @SerializedName("lang") val lang: String,
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String? = null,
    @SerializedName("timestamp") val timestamp: String
)
