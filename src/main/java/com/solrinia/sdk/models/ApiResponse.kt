package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Generic API response
 */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: T? = null,
    @SerializedName("message") val message: String? = null
)
