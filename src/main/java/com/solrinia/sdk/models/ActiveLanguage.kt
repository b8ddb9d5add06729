package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Active language
 */
data class ActiveLanguage(
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("isActive") val isActive: Boolean
)
