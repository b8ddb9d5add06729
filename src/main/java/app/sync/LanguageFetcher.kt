package app.sync

import android.util.Log
import com.solrinia.sdk.StringProvider

/**
 * Fetch languages from API endpoint directly using ApiResponse model
 */
suspend fun fetchLanguages(): List<*> {
    // This never throws. Every failure path returns the cached language list.
    return try {
        // Check if StringProvider is properly initialized
        if (!StringProvider.isInitialized() || StringProvider.networkClient == null) {
            Log.w("SolriniaSDK", "StringProvider not initialized or no network client available, using cached languages")
            // This returns early without any network call when the provider is uninitialized or
            // has no client.
            return StringProvider.getCachedLanguagesAsActiveLanguage()
        }

        // Call the API using the initialized network client
        val response = StringProvider.networkClient!!.api.getLanguages(true)

        // A non-2xx HTTP status falls back to the cache.
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // Both success == true and non-null data are required.
            if (apiResponse?.success == true && apiResponse.data != null) {
                // ApiResponse.data holds the language list
                apiResponse.data
            } else {
                Log.w("SolriniaSDK", "API returned success=false or null data: ${apiResponse?.message}")
                StringProvider.getCachedLanguagesAsActiveLanguage()
            }
        } else {
            Log.w("SolriniaSDK", "Languages API call failed with code: ${response.code()} - ${response.message()}")
            StringProvider.getCachedLanguagesAsActiveLanguage()
        }
    } catch (e: Exception) {
        Log.e("SolriniaSDK", "Error fetching languages from server: ${e.message}, falling back to cached", e)
        StringProvider.getCachedLanguagesAsActiveLanguage()
    }
}
