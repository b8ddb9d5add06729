package app.sync

import android.util.Log
import com.solrinia.sdk.StringProvider

/**
 * Force refresh strings from the network for all languages
 * @return true if all refreshes were successful
 */
suspend fun forceRefresh(): Boolean {
    return try {
        var allSuccessful = true

        // Refresh all available languages from network
        val availableLanguages = StringProvider.getAvailableLanguages()

        // The loop keeps going after a failed language, so every language is still tried, and one
        // failure makes the result false.
        for (lang in availableLanguages) {
            if (!StringProvider.refreshFromNetwork(lang)) {
                allSuccessful = false
                Log.w("SolriniaSDK", "Failed to refresh language: $lang")
            }
        }

        // Also refresh the device locale specifically
        val deviceLocale = StringProvider.deviceLocale()
        // The device locale gets its own request only when it is not already in the list, so it is
        // never refreshed twice.
        if (!availableLanguages.contains(deviceLocale)) {
            val localeRefreshSuccess = StringProvider.refreshFromNetwork(deviceLocale)
            if (!localeRefreshSuccess) {
                allSuccessful = false
            }
        }

        allSuccessful
    } catch (e: Exception) {
        // Any exception, even partway through the loop, makes the result false.
        Log.e("SolriniaSDK", "Force refresh failed: ${e.message}", e)
        false
    }
}
