package app.preferences

import android.content.Context

/**
 * Application-level preferences provider.
 * Use getInstance(context) to access AppPreferences.
 */
class PreferencesProvider {
    companion object {
        /**
         * Get singleton instance of AppPreferences
         */
        internal fun getInstance(context: Context): AppPreferences {
            // The second null check inside the lock keeps two threads from creating separate
            // instances.
            return AppPreferences.instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                AppPreferences.instance ?: AppPreferences(context.applicationContext).also {
                    AppPreferences.instance = it
                }
            }
        }
    }
}
