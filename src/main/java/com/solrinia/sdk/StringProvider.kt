package com.solrinia.sdk

import android.content.Context
import android.util.Log
import app.sync.CacheStats
import app.sync.SmartCache
import app.sync.SmartCacheStats
import app.sync.DeltaSyncTask
import app.sync.FrequentKeysLoader
import app.sync.FullCatalogSync
import app.sync.NetworkRefresh
import app.sync.fetchLanguages
import app.sync.lastNetworkFetchTime
import app.sync.loadCacheEntries
import app.sync.trackAccessTask
import catalog.StringCatalogRepository
import catalog.StringsApi
import app.preferences.AppPreferences
import app.preferences.PreferencesProvider
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.CacheEntry
import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.StringUpdate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal object StringProvider {
    private var appContext: Context? = null
    internal var database: SolriniaDatabase? = null
    internal var memoryCache: SmartCache? = null
    internal var keyValueStore: AppPreferences? = null
    internal var networkClient: StringCatalogRepository? = null
    private var cachedLocale: String? = null

    /**
     * Call this before any lookup. Calling it again replaces the memory cache, dropping all
     * entries.
     */
    fun initialize(
        context: Context,
        cacheSize: Int = 1000,
        api: StringsApi? = null
    ) {
        // The application context is kept rather than the caller's, so a short-lived Activity is
        // not held by this singleton.
        appContext = context.applicationContext
        database = SolriniaDatabase.getInstance(appContext!!)
        keyValueStore = PreferencesProvider.getInstance(appContext!!)

        // Initialize network client if API service is provided
        if (api != null) {
            // The client is only set when an api is given. A later initialize without one keeps
            // the earlier client.
            networkClient = StringCatalogRepository(api)
            Log.d("SolriniaSDK", "StringProvider initialized with network capabilities")
        }

        // Initialize memory cache with default settings
        memoryCache = SmartCache(cacheSize)
        Log.d("SolriniaSDK", "StringProvider initialized with smart cache size: $cacheSize")
    }

    /**
     * Lookup order is memory, then database, then optionally the network, and finally the
     * "??key??" placeholder. It never throws for a missing string.
     */
    suspend fun get(
        key: String,
        lang: String = deviceLocale(),
        allowNetworkFetch: Boolean = false
    ): String {
        if (!isInitialized()) {
            Log.e("SolriniaSDK", "StringProvider not initialized. Call initialize() first.")
            return formatMissingString(key)
        }

        if (key.isBlank()) {
            Log.w("SolriniaSDK", "Empty key provided to StringProvider.get()")
            return formatMissingString(key)
        }

        val cacheKey = createCacheKey(lang, key)

        // Track access for frequency statistics
        keyValueStore?.let { store ->
            runBlocking {
                // Frequency counts are recorded for every lookup, hits and misses alike. They
                // later drive smartWarmCache.
                trackAccessTask(store, cacheKey)
            }
        }

        // Step 1: Check memory cache first
        val memoryCached = memoryCache?.get(cacheKey)
        if (memoryCached != null) {
            memoryCache?.recordAccess(cacheKey)
            Log.d("SolriniaSDK", "Cache HIT for key: $key, lang: $lang")
            // Already unescaped when it was cached
            return memoryCached
        }

        // Step 2: Check database cache
        val databaseValue = database?.stringDao()?.getString(lang, key)
        if (databaseValue != null) {
            val unescapedValue = unescapeString(databaseValue)
            // The memory cache holds the unescaped text, keyed as "lang|key".
            memoryCache?.putAndTrack(cacheKey, unescapedValue) // Warm memory cache
            Log.d("SolriniaSDK", "Database HIT for key: $key, lang: $lang")
            return unescapedValue
        }

        // Step 3: Optionally check network if not found locally
        if (allowNetworkFetch) {
            // 1800000 ms is 30 minutes, measured from the last successful sync of this language. A
            // language never synced reads as 0L, so it always qualifies.
            val lastNetworkFetch = runBlocking { lastNetworkFetchTime(lang) }
            val shouldTryNetwork = System.currentTimeMillis() - lastNetworkFetch > 1800000L

            if (shouldTryNetwork) {
                // This runs the same 30-minute check again, then a full or delta sync of the whole
                // language. It returns the key's database row only if that sync succeeds.
                val networkValue = refreshIfStale(key, lang)
                if (networkValue != null) {
                    // Cache the network response
                    val unescapedValue = unescapeString(networkValue)
                    memoryCache?.putAndTrack(cacheKey, unescapedValue)
                    Log.d("SolriniaSDK", "Network HIT for key: $key, lang: $lang")
                    return unescapedValue
                }
            }
        }

        // Step 4: Return missing key placeholder
        val missingString = formatMissingString(key)
        // The placeholder is also cached in memory, so later calls for this key and language
        // return it from memory without checking the database or network. This lasts until the
        // language's entries are cleared, for example by the cache invalidation that follows a
        // successful sync.
        Log.w("SolriniaSDK", "String not found - Key: $key, Lang: $lang, Returning: $missingString")

        // Cache the missing key placeholder
        memoryCache?.putAndTrack(cacheKey, missingString)

        return missingString
    }

    fun getFlow(
        key: String,
        lang: String = deviceLocale()
    ): Flow<String> {
        if (!isInitialized()) {
            Log.e("SolriniaSDK", "StringProvider not initialized. Call initialize() first.")
            return flowOf(formatMissingString(key))
        }

        // The flow emits the placeholder while no row exists and the real value once one appears.
        // Before initialization, it emits the placeholder once and completes.
        return database!!.stringDao()
            .observeString(lang, key)
            .map { value ->
                if (value != null) unescapeString(value) else formatMissingString(key)
            }
    }

    /**
     * Like get with network fallback, but a value that is empty or starts with "??" gives way to
     * a non-empty fallback.
     */
    suspend fun getString(key: String, lang: String = deviceLocale(), fallback: String = ""): String {
        return displayValue(get(key, lang, true), fallback)
    }

    /**
     * Like getFlow, with the fallback rule of getString applied to each value.
     */
    fun getStringFlow(key: String, lang: String = deviceLocale(), fallback: String = ""): Flow<String> {
        return getFlow(key, lang).map { displayValue(it, fallback) }
    }

    private fun displayValue(value: String, fallback: String): String {
        return if ((value.isEmpty() || value.startsWith("??")) && fallback.isNotEmpty()) fallback else value
    }

    suspend fun preloadLanguage(
        lang: String,
        maxStrings: Int = 500
    ) {
        if (!isInitialized()) {
            Log.w("SolriniaSDK", "StringProvider not initialized. Cannot preload.")
            return
        }

        Log.d("SolriniaSDK", "Preloading strings for language: $lang (max: $maxStrings)")

        try {
            val stringMap = database!!.stringDao().getStringMapForLanguage(lang)
            // This takes the first maxStrings entries in whatever order the map holds them, not by
            // access frequency.
            val entriesToPreload = stringMap.entries.take(maxStrings)

            entriesToPreload.forEach { (key, value) ->
                val cacheKey = createCacheKey(lang, key)
                memoryCache?.putAndTrack(cacheKey, unescapeString(value))
            }

            Log.d("SolriniaSDK", "Preloaded ${entriesToPreload.size} strings for language: $lang")
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Failed to preload language $lang: ${e.message}", e)
        }
    }

    /**
     * Clear the memory cache
     */
    fun clearMemoryCache() {
        memoryCache?.evictAll()
        Log.d("SolriniaSDK", "Memory cache cleared")
    }

    /**
     * Clear cache for a specific language
     */
    fun clearLanguageCache(lang: String) {
        memoryCache?.let { cache ->
            val snapshot = cache.snapshot()
            // This matches on the "lang|" prefix, so "en" does not remove "eng|" entries.
            val keysToRemove = snapshot.keys.filter { it.startsWith("$lang|") }
            keysToRemove.forEach { cache.remove(it) }
            Log.d("SolriniaSDK", "Cleared memory cache for language: $lang (${keysToRemove.size} entries)")
        }
    }

    /**
     * Get cache statistics including size and hit/miss counts
     */
    fun getCacheStats(): CacheStats {
        val cache = memoryCache
        return if (cache != null) {
            CacheStats(
                cache.size(),
                cache.maxSize(),
                cache.hitCount().toLong(),
                cache.missCount().toLong(),
                cache.evictionCount().toLong()
            )
        } else {
            CacheStats(0, 0, 0, 0, 0)
        }
    }

    /**
     * Clear cache for a language, or the entire cache when no language is given
     */
    internal fun invalidateCache(lang: String? = null) {
        val message = if (lang != null) {
            clearLanguageCache(lang)
            "Invalidated cache for language: $lang"
        } else {
            clearMemoryCache()
            "Invalidated entire cache"
        }
        Log.d("SolriniaSDK", message)
    }

    /**
     * Get the current locale, detected from the device on first use
     */
    fun deviceLocale(): String {
        // The device language is read once and kept. Later changes to Locale.getDefault() are not
        // seen unless setLocale is called.
        if (cachedLocale == null) {
            cachedLocale = Locale.getDefault().language
            Log.d("SolriniaSDK", "Device locale detected: $cachedLocale")
        }
        return cachedLocale!!
    }

    /**
     * Set the current locale for smart caching optimization
     */
    fun setLocale(lang: String) {
        // Setting the same locale again does nothing, so the smart cache's counters are bumped
        // only on an actual change.
        if (cachedLocale != lang) {
            val oldLocale = cachedLocale
            cachedLocale = lang

            // Update smart cache with new locale
            memoryCache?.let { cache ->
                if (cache.currentLanguage != lang) {
                    // Entries leave with the weights they came in with, and their memoised weights
                    // with them, before the new language is set; lookups cache them again from the
                    // database.
                    cache.evictAll()
                    cache.currentLanguage = lang
                    cache.languageAccessCounts[lang] = (cache.languageAccessCounts[lang] ?: 0) + 1
                    Log.d("SolriniaSDK", "Smart cache prioritizing language: $lang")
                }
            }

            Log.d("SolriniaSDK", "Locale changed from $oldLocale to $lang, smart cache updated")
        }
    }

    /**
     * Get smart cache-specific statistics
     */
    fun getSmartCacheStats(): SmartCacheStats? {
        val cache = memoryCache ?: return null

        val keyPrefixDistribution = mutableMapOf<String, Int>()
        cache.snapshot().keys.forEach { key ->
            val prefix = key.substringBefore("|") // Extract language prefix
            keyPrefixDistribution[prefix] = (keyPrefixDistribution[prefix] ?: 0) + 1
        }

        val averageAccessFrequency = if (cache.accessCounts.isNotEmpty()) {
            cache.accessCounts.values.average()
        } else {
            0.0
        }

        return SmartCacheStats(
            size = cache.size(),
            maxSize = cache.maxSize,
            hitCount = cache.hitCount().toLong(),
            missCount = cache.missCount().toLong(),
            evictionCount = cache.evictionCount().toLong(),
            languageDistribution = keyPrefixDistribution,
            averageAccessFrequency = averageAccessFrequency,
            currentLanguage = cache.currentLanguage
        )
    }

    /**
     * Force eviction of least important cache entries (manual memory management)
     */
    fun evictLeastImportantEntries(count: Int) {
        memoryCache?.evictLowestImportance(count)
        Log.d("SolriniaSDK", "Force evicted $count least important cache entries")
    }

    /**
     * Handle memory pressure by triggering appropriate cache management
     */
    fun handleMemoryPressure(level: Int) {
        // Trim levels not listed here leave the cache unchanged.
        when (level) {
            android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                // App is running but system is moderately trimming memory
                val evictCount = (memoryCache?.snapshot()?.size ?: 0) * 0.25
                if (evictCount.toInt() > 0) {
                    evictLeastImportantEntries(evictCount.toInt())
                    Log.d("SolriniaSDK", "Moderate memory pressure: evicted ${evictCount.toInt()} entries")
                }
            }

            android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                // App is running but system memory is low
                val evictCount = (memoryCache?.snapshot()?.size ?: 0) * 0.5
                if (evictCount.toInt() > 0) {
                    evictLeastImportantEntries(evictCount.toInt())
                    Log.d("SolriniaSDK", "Low memory pressure: evicted ${evictCount.toInt()} entries")
                }
            }

            android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                // App is running but system memory is critically low
                evictNonCurrentLanguageEntries()
                Log.w("SolriniaSDK", "Critical memory pressure: cleared non-current language cache")
            }

            android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                // Our UI is not visible - moderate cleanup
                val evictCount = (memoryCache?.snapshot()?.size ?: 0) * 0.3
                if (evictCount.toInt() > 0) {
                    evictLeastImportantEntries(evictCount.toInt())
                    Log.d("SolriniaSDK", "UI hidden: evicted ${evictCount.toInt()} entries")
                }
            }

            android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
            android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE,
            android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                // App moved to background or system needs memory
                evictNonCurrentLanguageEntries()
                Log.d("SolriniaSDK", "Background memory trim: cleared non-current language cache")
            }
        }
    }

    /**
     * Calculate an optimal cache size from available memory and log when it differs significantly
     */
    fun adjustCacheSizeForMemory() {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        val usedMemory = totalMemory - freeMemory
        val availableMemory = maxMemory - usedMemory

        // Calculate optimal cache size based on available memory (2% of it, about 50 bytes per entry)
        val optimalCacheSize = ((availableMemory * 0.02).toLong() / 50).toInt()
            .coerceIn(500, 5000)

        Log.d("SolriniaSDK", "Memory analysis: max=$maxMemory, used=$usedMemory, available=$availableMemory")
        Log.d("SolriniaSDK", "Optimal cache size calculated: $optimalCacheSize entries")

        val currentMaxSize = memoryCache?.maxSize() ?: 1000
        // This only logs; the cache's max size stays as it is. With a current max of 1000, an
        // optimum of 1400 differs by 400, above the 300 threshold, so it is logged.
        if (Math.abs(optimalCacheSize - currentMaxSize) > currentMaxSize * 0.3) {
            Log.d("SolriniaSDK", "Significant cache size change needed: $currentMaxSize -> $optimalCacheSize")
        }
    }

    // ===============================================
    // PUBLIC ACCESSOR APIS
    // ===============================================

    /**
     * Check if StringProvider is properly initialized
     * @return true if initialized and ready to use
     */
    fun isInitialized(): Boolean {
        // The network client is not required, so lookups work offline with only local data.
        return appContext != null && database != null && memoryCache != null && keyValueStore != null
    }

    /**
     * Check if StringProvider has network capabilities
     * @return true if network client is available
     */
    fun hasNetworkCapabilities(): Boolean {
        return isInitialized() && networkClient != null
    }

    /**
     * Get all available/active languages from local database
     * @return List of active language codes available locally
     */
    suspend fun getAvailableLanguages(): List<String> {
        return if (isInitialized()) {
            database!!.stringDao().getAvailableLanguages()
        } else {
            emptyList()
        }
    }

    /**
     * Get available languages from server (requires network)
     * @return List of active language information from server
     */
    suspend fun getAvailableLanguagesFromServer(): List<ActiveLanguage> {
        // If the server gives no answer, or there is no network client, the locally stored
        // languages are listed instead.
        return withContext(Dispatchers.IO) {
            // Fall back to the locally cached languages when the server gives no answer
            fetchLanguages().filterIsInstance<ActiveLanguage>()
        }
    }

    /**
     * Get string count for a specific language
     * @param lang Language code (defaults to device locale)
     * @return Number of strings available for the language
     */
    suspend fun getStringCount(lang: String = deviceLocale()): Int {
        return if (isInitialized()) {
            database!!.stringDao().getStringCountForLanguage(lang)
        } else {
            0
        }
    }

    /**
     * Refresh strings for a specific language from network
     * @param lang Language code to refresh (defaults to device locale)
     * @return true if refresh was successful, false otherwise
     */
    suspend fun refreshFromNetwork(lang: String = deviceLocale()): Boolean {
        return if (isInitialized() && networkClient != null) {
            withContext(Dispatchers.IO) {
                try {
                    // Full catalog on the first sync, otherwise a meta check and a delta sync
                    NetworkRefresh(lang).run()
                } catch (e: Exception) {
                    false
                }
            }
        } else {
            Log.w("SolriniaSDK", "Cannot refresh from network - not initialized or no network client")
            false
        }
    }

    /**
     * Get frequently accessed strings for smart warming
     * @param lang Language code
     * @param limit Maximum number of strings to return
     * @return List of string keys that are frequently accessed
     */
    suspend fun getFrequentlyAccessedStrings(
        lang: String,
        limit: Int = 100
    ): List<String> {
        return withContext(Dispatchers.IO) {
            FrequentKeysLoader(lang, limit).load()
        }
    }

    /**
     * Perform smart warming based on usage patterns
     * @param lang Language code to warm
     * @param limit Maximum number of strings to warm
     */
    suspend fun smartWarmCache(
        lang: String = deviceLocale(),
        limit: Int = 200
    ) {
        if (!isInitialized()) {
            Log.w("SolriniaSDK", "Cannot warm cache - not initialized")
            return
        }

        Log.d("SolriniaSDK", "Starting smart cache warming for language: $lang")

        try {
            // Get frequently accessed strings
            val frequentKeys = getFrequentlyAccessedStrings(lang, limit)

            // Load them into memory cache
            val strings = database!!.stringDao().getStringsForKeys(lang, frequentKeys)

            // The cache key uses each row's own language code. Keys with no stored row are simply
            // skipped.
            strings.forEach { cachedString ->
                val cacheKey = createCacheKey(cachedString.lang, cachedString.key)
                memoryCache?.putAndTrack(cacheKey, unescapeString(cachedString.value))
            }

            Log.d("SolriniaSDK", "Smart warmed ${strings.size} frequently accessed strings for $lang")

        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Failed to smart warm cache for $lang: ${e.message}", e)
        }
    }

    /**
     * Get comprehensive cache statistics
     * @return Map containing various cache statistics
     */
    fun getCacheStatistics(): Map<String, Any> {
        val basicStats = getCacheStats()
        val smartStats = getSmartCacheStats()

        val statistics = mutableMapOf<String, Any>(
            "size" to basicStats.memorySize,
            "maxSize" to basicStats.memoryMaxSize,
            "hitCount" to basicStats.memoryHitCount,
            "missCount" to basicStats.memoryMissCount,
            "evictionCount" to basicStats.memoryEvictionCount,
            "hitRate" to if ((basicStats.memoryHitCount + basicStats.memoryMissCount) > 0) {
                // For example, 30 hits and 10 misses give 0.75. With no lookups yet, it is 0 to
                // avoid dividing by zero.
                basicStats.memoryHitCount.toFloat() / (basicStats.memoryHitCount + basicStats.memoryMissCount).toFloat()
            } else {
                0f
            }
        )

        if (smartStats != null) {
            statistics.putAll(mapOf(
                "languageDistribution" to smartStats.languageDistribution,
                "averageAccessFrequency" to smartStats.averageAccessFrequency,
                "currentLanguage" to (smartStats.currentLanguage ?: "unknown"),
                "utilizationRate" to if (smartStats.maxSize > 0) {
                    smartStats.size.toFloat() / smartStats.maxSize.toFloat()
                } else {
                    0f
                },
                "dominantLanguage" to (smartStats.languageDistribution.maxByOrNull { it.value }?.key ?: "none")
            ))
        }

        return statistics
    }

    /**
     * Get cache entries
     * @param limit Maximum number of entries to return
     * @return List of cache entries with metadata
     */
    suspend fun getCacheEntries(limit: Int = 100): List<CacheEntry> {
        return withContext(Dispatchers.IO) {
            loadCacheEntries(limit)
        }
    }

    /**
     * Clear the memory cache and optionally the database
     * @param clearDatabase If true, also clear the database
     */
    suspend fun clearCache(clearDatabase: Boolean = false) {
        clearMemoryCache()

        // The memory cache is cleared even when not initialized. The database is cleared only when
        // clearDatabase is set and the provider is initialized.
        if (clearDatabase && isInitialized()) {
            withContext(Dispatchers.IO) {
                database?.stringDao()?.clearAllStrings()
            }
        }

        Log.d("SolriniaSDK", "Cache cleared (database: $clearDatabase)")
    }

    /**
     * Force refresh all strings from network for all languages
     * @return true if refresh was successful
     */
    suspend fun forceRefresh(): Boolean {
        if (!isInitialized()) {
            Log.w("SolriniaSDK", "Cannot force refresh - not initialized")
            return false
        }

        return withContext(Dispatchers.IO) {
            var allSucceeded = true
            // Only languages already in the local database are refreshed. A failure does not stop
            // the others, and an empty list returns true.
            getAvailableLanguages().forEach { lang ->
                if (!refreshFromNetwork(lang)) {
                    allSucceeded = false
                }
            }
            allSucceeded
        }
    }

    // ===============================================
    // PRIVATE IMPLEMENTATION METHODS
    // ===============================================

    private fun evictNonCurrentLanguageEntries() {
        val currentLang = deviceLocale()
        memoryCache?.let { cache ->
            val snapshot = cache.snapshot()
            // Entries of the language from deviceLocale() are kept. That is the locale set by
            // setLocale, or the detected device language.
            val keysToRemove = snapshot.keys.filter { !it.startsWith("$currentLang|") }

            keysToRemove.forEach { cache.remove(it) }
            Log.d("SolriniaSDK", "Cleared ${keysToRemove.size} non-current language entries")
        }
    }

    private suspend fun refreshIfStale(
        key: String,
        lang: String
    ): String? {
        val lastNetworkFetch = runBlocking { lastNetworkFetchTime(lang) }
        val shouldTryNetwork = System.currentTimeMillis() - lastNetworkFetch > 1800000L

        if (!shouldTryNetwork) return null

        // refreshFromNetwork records the sync time only on success, so a failed attempt is retried
        // on the next lookup rather than waiting 30 minutes.
        val refreshed = refreshFromNetwork(lang)
        if (!refreshed) return null

        return database?.stringDao()?.getString(lang, key)
    }

    internal suspend fun getCachedLanguagesAsActiveLanguage(): List<ActiveLanguage> {
        val languages = getAvailableLanguages()
        // Codes outside this table show as the uppercased code, e.g. "sw" becomes "SW".
        return languages.map { code ->
            val name = when (code) {
                "ar" -> "Arabic"
                "bn" -> "Bengali"
                "da" -> "Danish"
                "de" -> "German"
                "en" -> "English"
                "es" -> "Spanish"
                "fi" -> "Finnish"
                "fr" -> "French"
                "hi" -> "Hindi"
                "it" -> "Italian"
                "ja" -> "Japanese"
                "ko" -> "Korean"
                "nl" -> "Dutch"
                "no" -> "Norwegian"
                "pt" -> "Portuguese"
                "ru" -> "Russian"
                "sv" -> "Swedish"
                "tr" -> "Turkish"
                "ur" -> "Urdu"
                "zh" -> "Chinese"
                else -> code.uppercase()
            }
            ActiveLanguage(code, name, isActive = true)
        }
    }

    internal suspend fun performFullCatalogSync(lang: String): Boolean {
        return withContext(Dispatchers.IO) {
            // A failed fetch, or no network client, reports failure and leaves the database and
            // memory untouched.
            FullCatalogSync(lang).run()
        }
    }

    internal suspend fun performDeltaSync(lang: String, since: Long): Boolean {
        return withContext(Dispatchers.IO) {
            DeltaSyncTask(lang, since).run()
        }
    }

    internal suspend fun applyDeltaUpdates(updates: List<StringUpdate>, lang: String) {
        val dao = database?.stringDao() ?: return
        val now = System.currentTimeMillis()
        val inserts = mutableListOf<CachedString>()
        val modified = mutableListOf<CachedString>()
        val deletes = mutableListOf<Pair<String, String>>()

        for (update in updates) {
            // The cache key and the delete pair use the update's own language code, not the lang
            // argument.
            val cacheKey = createCacheKey(update.languageCode, update.key)
            if (update.deleted) {
                deletes.add(Pair(update.languageCode, update.key))
                continue
            }

            // A string whose creation and last update coincide is new
            val isNew = update.createdAt != null && update.createdAt == update.updatedAt
            val cachedString = CachedString(
                cacheKey,
                update.languageCode,
                update.key,
                update.value,
                parseTimestamp(update.updatedAt),
                false
            )
            if (isNew) {
                inserts.add(cachedString)
            } else {
                modified.add(cachedString)
            }
        }

        // All inserts, modifications and deletions go to the DAO in one call, stamped with one
        // time taken before the loop.
        dao.applyDelta(inserts, modified, deletes, now)
        Log.d("SolriniaSDK", "Applied delta: ${inserts.size} inserts, ${modified.size} updates, ${deletes.size} deletes")
    }

    internal suspend fun updateDatabaseFromCatalog(catalog: CatalogData, lang: String) {
        val dao = database?.stringDao() ?: return

        val strings = catalog.strings.map { (key, value) ->
            CachedString(
                createCacheKey(lang, key),
                lang,
                key,
                value,
                parseTimestamp(catalog.lastUpdated),
                false
            )
        }

        dao.insertStrings(strings)
        Log.d("SolriniaSDK", "Updated ${strings.size} strings in database for language: $lang")
    }

    internal fun createCacheKey(lang: String, key: String): String {
        // An example key is "en|greeting". Language clearing, eviction and the distribution stats
        // all rely on the "lang|" prefix.
        return "$lang|$key"
    }

    internal fun formatMissingString(key: String): String {
        // "title" gives "??title??". A blank key gives "????".
        return "??$key??"
    }

    /**
     * Literal escape pairs in stored text become real characters, e.g. backslash followed by 'n'
     * becomes a newline. Double backslashes are split off first and become one backslash, so their
     * second backslash never starts another pair.
     */
    internal fun unescapeString(str: String): String {
        return str.split("\\\\").joinToString("\\") { part ->
            part
                .replace("\\n", "\n")
                .replace("\\t", "\t")
                .replace("\\r", "\r")
                .replace("\\\"", "\"")
                .replace("\\'", "'")
        }
    }

    private fun parseTimestamp(timestampStr: String?): Long {
        // A missing timestamp falls back to now, so such rows look freshly updated.
        if (timestampStr.isNullOrBlank()) {
            return System.currentTimeMillis()
        }

        return try {
            // An ISO-style timestamp with 'T' and 'Z' becomes slash-separated with a space, to
            // match the pattern below. Input without milliseconds does not match, so parse throws
            // and the current time is used.
            val cleaned = timestampStr.replace("Z", "").replace("T", " ").replace("-", "/")
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.parse(cleaned)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            Log.w("SolriniaSDK", "Failed to parse timestamp '$timestampStr': ${e.message}")
            System.currentTimeMillis()
        }
    }
}
