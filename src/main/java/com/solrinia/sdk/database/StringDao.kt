/*
 * Declares the suspend reads and writes of cached strings, plus a Flow that watches one string.
 */
package com.solrinia.sdk.database

import kotlinx.coroutines.flow.Flow

/**
 * Reads skip rows marked deleted; deletes mark rows with the time they were deleted.
 */
interface StringDao {
    suspend fun getString(lang: String, key: String): String?

    fun observeString(lang: String, key: String): Flow<String?>

    suspend fun getCachedString(lang: String, key: String): CachedString?

    suspend fun getStringMapForLanguage(lang: String): Map<String, String>

    suspend fun getStringsForKeys(lang: String, keys: List<String>): List<CachedString>

    suspend fun getKeysForLanguage(lang: String): List<String>

    suspend fun getAvailableLanguages(): List<String>

    suspend fun getStringCountForLanguage(lang: String): Int

    suspend fun insertStrings(strings: List<CachedString>)

    /**
     * Applies inserts, updates and deletes together. Each delete is a pair of language and key and
     * is stamped with timestamp, which defaults to the time of the call.
     */
    suspend fun applyDelta(
        inserts: List<CachedString>,
        updates: List<CachedString>,
        deletes: List<Pair<String, String>>,
        timestamp: Long = System.currentTimeMillis()
    )

    suspend fun clearLanguage(lang: String, timestamp: Long)

    /**
     * Unlike clearLanguage, this removes the rows outright.
     */
    suspend fun clearAllStrings()
}
