/*
 * Tests catalog sync against a server with English a, b and c and French a. The first
 * refreshFromNetwork loads the full catalog, and later refreshes apply only what changed, deleting
 * keys that are gone. A delta that fails leaves its changes to be fetched on the next refresh, and
 * an unchanged catalog leaves local rows untouched. Catalogs over the size limit are refused, and
 * forceRefresh syncs every stored language. CatalogLoader shares a running request through the
 * repository's inFlightRequests map under "catalog_<lang>". When the server is down, the language
 * list falls back to what is stored locally.
 */
package com.solrinia.sdk

import app.sync.fetchLanguages
import app.sync.forceRefresh as forceRefreshAll
import catalog.CatalogLoader
import catalog.DeltaFetch
import catalog.StringCatalogRepository
import catalog.StringsApi
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.models.ActiveLanguage
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.CatalogData
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = TestServer(
        "en" to mapOf("a" to "A", "b" to "B", "c" to "C"),
        "fr" to mapOf("a" to "A fr"),
    )
    private val dao get() = StringProvider.database!!.stringDao()

    @Before
    fun start() = startSdk(server.url)

    @After
    fun stop() = server.stop()

    @Test
    fun firstRefreshLoadsTheCatalogAndLaterOnesApplyTheChanges() = runBlocking {
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals(mapOf("a" to "A", "b" to "B", "c" to "C"), dao.getStringMapForLanguage("en"))
        assertEquals("B", StringProvider.get("b", "en"))

        Thread.sleep(5)
        // This rewrite changes b, adds d and drops c.
        server.write("en", mapOf("a" to "A", "b" to "B2", "d" to "D"))
        assertTrue(StringProvider.refreshFromNetwork("en"))

        assertEquals(mapOf("a" to "A", "b" to "B2", "d" to "D"), dao.getStringMapForLanguage("en"))
        // The dropped key's row is deleted, not kept.
        assertNull(dao.getString("en", "c"))
        // The language's memory entries were dropped, so the new value is read.
        assertEquals("B2", StringProvider.get("b", "en"))
        // Nothing changed since: the meta check answers 304.
        assertTrue(StringProvider.refreshFromNetwork("en"))
        // The rows left are a, b and d.
        assertEquals(3, StringProvider.getStringCount("en"))
    }

    @Test
    fun aDeltaSyncThatFailsIsFetchedAgainOnTheNextRefresh() = runBlocking {
        assertTrue(StringProvider.refreshFromNetwork("en"))
        val client = StringProvider.networkClient!!
        Thread.sleep(5)
        server.write("en", mapOf("a" to "A2", "b" to "B", "c" to "C"))
        // Delegation keeps every API call except getUpdates, which throws, so this refresh reports
        // failure.
        StringProvider.networkClient = StringCatalogRepository(object : StringsApi by client.api {
            override suspend fun getUpdates(languageCode: String, since: String, cursor: String?, limit: Int?, ifNoneMatch: String?) =
                throw IOException("offline")
        })
        assertFalse(StringProvider.refreshFromNetwork("en"))

        StringProvider.networkClient = client
        // With the real client back, the change that was missed is still fetched, so the failed
        // delta did not move the sync point forward.
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertEquals("A2", dao.getString("en", "a"))
    }

    @Test
    fun notModifiedCatalogLeavesLocalDataAsItIs() = runBlocking {
        assertTrue(StringProvider.performFullCatalogSync("en"))
        // Writes a local value that differs from the server's.
        dao.insertStrings(listOf(CachedString("en|a", "en", "a", "Local", 0L, false)))

        // The second full sync is answered as not modified and leaves "Local" in place.
        assertTrue(StringProvider.performFullCatalogSync("en"))
        assertEquals("Local", dao.getString("en", "a"))
    }

    @Test
    fun catalogsOverTheSizeLimitAreRefused() = runBlocking {
        // A single value of 10 MiB pushes the catalog over the limit, and nothing is stored.
        server.write("en", mapOf("big" to "x".repeat(10 * 1024 * 1024)))

        assertFalse(StringProvider.refreshFromNetwork("en"))
        assertEquals(0, StringProvider.getStringCount("en"))
    }

    @Test
    fun forceRefreshSyncsEveryLocalLanguage() = runBlocking {
        assertTrue(StringProvider.refreshFromNetwork("en"))
        assertTrue(StringProvider.refreshFromNetwork("fr"))
        Thread.sleep(5)
        server.write("en", mapOf("a" to "A2"))
        server.write("fr", mapOf("a" to "A fr2"))

        // Both stored languages are synced and pick up their rewritten values.
        assertTrue(StringProvider.forceRefresh())
        assertEquals(mapOf("a" to "A2"), dao.getStringMapForLanguage("en"))
        assertEquals(mapOf("a" to "A fr2"), dao.getStringMapForLanguage("fr"))

        server.write("en", mapOf("a" to "A3"))
        // This is the app.sync function, imported under another name.
        assertTrue(forceRefreshAll())
        assertEquals("A3", dao.getString("en", "a"))
    }

    @Test
    fun deltaFollowsPagesAndCatalogLoadsJoinARunningRequest() = runBlocking {
        val client = StringProvider.networkClient!!
        // With since 0 and a limit of 1, each page holds one key. Getting a, b and c shows the
        // cursor is followed over three pages.
        val result = DeltaFetch(client, "en", since = 0L, limit = 1)()
        assertEquals(listOf("a", "b", "c"), (result as ApiResult.Success).data.map { it.key })

        val running = ApiResult.Success(CatalogData("e", "t", mapOf("x" to "X")), "e")
        // Plants a finished request. Its data "x" is not on the server, so a matching result shows
        // that no network call was made.
        client.inFlightRequests["catalog_en"] = CompletableDeferred(running)
        assertEquals(running, CatalogLoader(this, "en", client, null).load())

        // A load that joined keeps the request when the load that started it is cancelled
        val gate = CompletableDeferred<Unit>()
        // Each repository has its own inFlightRequests, so the request planted on client does not
        // reach this one. The catalog fetch waits on the gate.
        val slow = StringCatalogRepository(object : StringsApi by client.api {
            override suspend fun getFullCatalog(languageCode: String, ifNoneMatch: String?) =
                gate.await().let { client.api.getFullCatalog(languageCode, ifNoneMatch) }
        })
        val starter = launch { CatalogLoader(this, "en", slow, null).load() }
        // On runBlocking's single thread, yield lets the starter run until it suspends on the
        // gate, with its request registered.
        yield()
        val joiner = async { CatalogLoader(this, "en", slow, null).load() }
        yield()
        // Cancelling the starter before the gate opens checks that the joiner still gets the
        // shared result.
        starter.cancel()
        gate.complete(Unit)
        assertTrue(joiner.await() is ApiResult.Success)

        // A fetch that fails before the loader registers it still leaves no request behind
        val offline = StringCatalogRepository(object : StringsApi by client.api {
            override suspend fun getFullCatalog(languageCode: String, ifNoneMatch: String?) = throw IOException("offline")
        })
        // The Unconfined scope runs the fetch at once in the caller, so it can fail before the
        // loader stores the request.
        CatalogLoader(CoroutineScope(Dispatchers.Unconfined), "en", offline, null).load()
        assertTrue(offline.inFlightRequests.isEmpty())
    }

    @Test
    fun serverLanguagesFallBackToLocalOnesWhenTheServerIsDown() = runBlocking {
        // The server lists both languages with their names, and both are active.
        assertEquals(
            listOf(ActiveLanguage("en", "English", true), ActiveLanguage("fr", "French", true)),
            StringProvider.getAvailableLanguagesFromServer()
        )
        assertTrue(StringProvider.refreshFromNetwork("fr"))
        server.stop()

        // Only "fr" was refreshed in this test, so it is the only stored language.
        assertEquals(listOf("fr"), StringProvider.getAvailableLanguages())
        // With the server down, the list comes from the stored languages.
        assertEquals(listOf(ActiveLanguage("fr", "French", true)), fetchLanguages())
        assertFalse(StringProvider.refreshFromNetwork("en"))
    }
}
