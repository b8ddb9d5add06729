package com.solrinia.sdk

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    private val server = TestServer("en" to mapOf("home.title" to "Home", "multi" to "One\\nTwo"))

    @Before
    fun start() = startSdk(server.url)

    @After
    fun stop() = server.stop()

    @Test
    fun getGoesMemoryThenDatabaseThenNetworkThenPlaceholder() = runBlocking {
        val dao = StringProvider.database!!.stringDao()
        // Network: nothing is stored yet, so the language is synced.
        assertEquals("Home", StringProvider.get("home.title", "en", allowNetworkFetch = true))
        assertEquals(2, StringProvider.getStringCount("en"))
        // Database: escapes in stored text become real characters.
        StringProvider.clearMemoryCache()
        assertEquals("One\nTwo", StringProvider.get("multi", "en"))
        // Memory: the row is gone, the cached value is not.
        dao.clearAllStrings()
        assertEquals("One\nTwo", StringProvider.get("multi", "en"))
        // Placeholder: the language was synced less than 30 minutes ago, so no network.
        assertEquals("??other??", StringProvider.get("other", "en", allowNetworkFetch = true))
        assertEquals("????", StringProvider.get("", "en"))
    }

    @Test
    fun getStringGivesAFallbackForMissingValues() = runBlocking {
        assertEquals("Home", StringProvider.getString("home.title", "en", "Fallback"))
        assertEquals("Fallback", StringProvider.getString("missing", "en", "Fallback"))
        assertEquals("??missing??", StringProvider.getString("missing", "en", ""))
    }
}
