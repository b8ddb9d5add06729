package app.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Helper class to set a preference value in MutablePreferences.
 */
class PreferenceSetter(
    private val key: Preferences.Key<Any>,
    private val value: Any
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(editor: MutablePreferences) {
        // Replaces any value already stored under key; other keys stay unchanged.
        editor[key] = value
    }
}
