package com.solrinia.sdk.models

/**
 * Cache validation result
 */
data class CacheValidation(
    val isValid: Boolean,
    val currentEtag: String?,
    val serverEtag: String?,
    val checksumMatch: Boolean = true,
    val reason: String? = null
)
