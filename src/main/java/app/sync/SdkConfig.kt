package app.sync

/**
 * SDK configuration data class
 *
 * @property apiUrl Solrinia API base URL
 * @property apiToken Authentication token for API requests
 * @property defaultLocale Default locale to use (empty to skip setting a locale)
 * @property cacheSize Cache size passed to the SDK
 * @property autoReplace Whether to auto-replace UI strings
 */
data class Config(
    val apiUrl: String,
    val apiToken: String,
    val defaultLocale: String,
    val cacheSize: Int,
    val autoReplace: Boolean
)
