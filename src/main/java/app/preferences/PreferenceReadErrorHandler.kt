/*
 * Logs a preference read failure and emits an empty snapshot instead; the star-projected key lets
 * it serve keys of any value type.
 */
package app.preferences

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to handle errors during preference reading.
 */
class PreferenceReadErrorHandler(private val key: Preferences.Key<*>) : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Preferences>, error: Throwable) {
        Log.e("SolriniaSDK", "Error reading preference ${key.name}", error)
        // Downstream collectors then see no value for the key: PreferenceValueCollector emits
        // null.
        collector.emit(emptyPreferences())
    }
}
