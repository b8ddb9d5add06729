package com.solrinia.sdk.database

/**
 * One row of the string_cache table; id is the composite "lang|key" primary key
 */
data class CachedString(
    val id: String,
    val lang: String,
    val key: String,
    val value: String,
    val lastUpdated: Long,
    val isDirty: Boolean
)
