package com.solrinia.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * One changed string
 */
data class StringUpdate(
    @SerializedName("languageCode") val languageCode: String,
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String,
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null
) {
    /**
     * A deleted string is a DELETE, one whose creation and last update coincide an INSERT, any
     * other an UPDATE
     */
    fun toStringDelta() = StringDelta(
        operation = when {
            deleted -> DeltaOperation.DELETE
            createdAt != null && createdAt == updatedAt -> DeltaOperation.INSERT
            else -> DeltaOperation.UPDATE
        },
        lang = languageCode,
        key = key,
        value = value,
        timestamp = updatedAt ?: ""
    )
}
