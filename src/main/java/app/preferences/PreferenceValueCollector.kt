package app.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only the value of the given key from each Preferences snapshot.
 */
class PreferenceValueCollector(
    private val collector: FlowCollector<Any?>,
    private val key: Preferences.Key<Any>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the snapshot lacks the key, once per snapshot.
        collector.emit(value[key])
    }
}
