/*
 * Reads the stored last network fetch time for a language from DataStore preferences. It gives 0
 * when there is no store, the key is unset, or reading fails.
 */
package app.sync

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun lastNetworkFetchTime(lang: String): Long {
    val preferences = StringProvider.keyValueStore ?: return 0L
    val key = "last_network_fetch_$lang"
    val longDelegate = longPreferencesKey(key)
    val flow: Flow<Long> =
        preferences.run { context.dataStore }.data
            .catch { emit(emptyPreferences()) }
            .map { it[longDelegate] ?: 0L }
    // first() takes the current value and stops collecting.
    return flow.first()
}
