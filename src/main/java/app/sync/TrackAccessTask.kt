/*
 * Increments a key's persisted access count, logging a warning instead of rethrowing any Exception
 * from the preferences call.
 */
package app.sync

import android.util.Log
import app.preferences.AppPreferences

internal suspend fun trackAccessTask(
    preferences: AppPreferences,
    key: String,
) {
    try {
        preferences.incrementAccessCount(key)
    } catch (e: Exception) {
        Log.w("SolriniaSDK", "Failed to track string access for $key: ${e.message}")
    }
}
