package app.sync

/**
 * Immutable bundle of SmartCache figures: sizes, hit, miss and eviction counts, language
 * distribution, access frequency.
 */
data class SmartCacheStats(
    val size: Int,
    val maxSize: Int,
    val hitCount: Long,
    val missCount: Long,
    val evictionCount: Long,
    val languageDistribution: Map<String, Int>,
    val averageAccessFrequency: Double,
    val currentLanguage: String?,
)
