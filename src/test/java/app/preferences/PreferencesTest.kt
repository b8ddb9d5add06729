/*
 * Checks the SDK's preference store and the small flow helpers that read, default, map and write
 * single DataStore keys. The first test starts the SDK without a token and then uses the shared
 * provider for access counts, fetch times and known languages. The second test feeds the helpers
 * fixed or failing flows directly.
 */
package app.preferences

import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.sync.lastNetworkFetchTime
import com.solrinia.sdk.app
import com.solrinia.sdk.startSdk
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val count = intPreferencesKey("count")
    private val name = stringPreferencesKey("name")

    @Test
    fun appPreferencesKeepCountsFetchTimesAndLanguages() = runBlocking {
        startSdk(null, token = null)
        val prefs = PreferencesProvider.getInstance(app)
        // The provider is a singleton: the application and its application context give the same
        // instance.
        assertSame(prefs, PreferencesProvider.getInstance(app.applicationContext))

        // Counts start at zero, so the first increment returns 1 and the second returns 2.
        assertEquals(1, prefs.incrementAccessCount("en|a"))
        assertEquals(2, prefs.incrementAccessCount("en|a"))
        assertEquals(0L, lastNetworkFetchTime("en"))
        prefs.updateLastNetworkFetch("en")
        assertTrue(lastNetworkFetchTime("en") > 0L)

        prefs.updateKnownLanguages(setOf("en", "fr", "de"))
        // Of the known en, fr and de, only fr is absent from the new set, so only fr is reported.
        // The newly seen it is not reported.
        assertEquals(setOf("fr"), prefs.reportDeletedLanguages(setOf("en", "de", "it")))
        // Reporting deleted languages leaves the stored set unchanged.
        assertEquals(setOf("en", "fr", "de"), prefs.getKnownLanguages())
    }

    @Test
    fun flowHelpersReadOneKeyAndSurviveReadErrors() = runBlocking {
        val stored = flowOf(preferencesOf(count to 3))
        assertEquals(3, DefaultPreferenceFlow(stored, count, 0).first())
        assertEquals(0, DefaultPreferenceFlow(flowOf(emptyPreferences()), count, 0).first())
        assertEquals(3, MappedPreferenceFlow<Int, Int?>(stored, count).first())
        assertNull(MappedPreferenceFlow<String, String?>(stored, name).first())

        val failing = flow<androidx.datastore.preferences.core.Preferences> { throw IOException("unreadable") }
        // An IOException while reading becomes empty preferences instead of failing the flow.
        assertEquals(emptyPreferences(), failing.catch(PreferenceReadErrorHandler(count)).first())
        @Suppress("UNCHECKED_CAST")
        val anyKey = name as androidx.datastore.preferences.core.Preferences.Key<Any>
        assertEquals(emptyPreferences(), failing.catch(PreferenceErrorHandler(anyKey)).first())

        val editor = mutablePreferencesOf(name to "old")
        // The setter writes its value into the given mutable preferences and replaces the old
        // value.
        PreferenceSetter(anyKey, "new")(editor)
        assertEquals("new", editor[name])
    }
}
