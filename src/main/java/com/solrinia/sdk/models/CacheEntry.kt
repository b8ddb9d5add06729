package com.solrinia.sdk.models

/**
 * Memory cache entry with its usage statistics
 */
data class CacheEntry(
    val originalString: String,
    val localizedValue: String,
    val languageCode: String,
    val accessCount: Int?,
    val lastAccessTime: Long?
)
