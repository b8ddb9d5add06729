package app.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only the value of the given key from each Preferences snapshot, or the default when it is absent.
 */
class DefaultValueCollector(
    private val collector: FlowCollector<Any>,
    private val key: Preferences.Key<Any>,
    private val defaultValue: Any
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields defaultValue, so downstream never sees null; an empty snapshot
        // emits defaultValue.
        val result: Any = value[key] ?: defaultValue
        collector.emit(result)
    }
}
