/*
 * Exercises the memory cache and the flows over the database, with the SDK running offline so that
 * every value comes from memory or from rows inserted by the test. Before each test, five rows are
 * inserted with ids of the form "lang|key". One of them is "eng|a", so the tests can check that
 * work on "en" never touches "eng". The tests cover placeholder flows, SmartCache weighting and
 * eviction, preloading, warming, clearing, trimming under memory pressure, and hit statistics.
 */
package com.solrinia.sdk

import android.content.ComponentCallbacks2
import app.sync.ClearCacheAction
import app.sync.ScopedFlow
import app.sync.SmartCache
import com.solrinia.sdk.database.CachedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val dao get() = StringProvider.database!!.stringDao()
    private val cache get() = StringProvider.memoryCache!!

    @Before
    fun start() = runBlocking {
        // With no URL and no token there is no network client, so lookups never leave the device.
        startSdk(null, token = null)
        // Each id is split at "|". For example, "en|b" becomes language "en", key "b" and value
        // "v-en|b".
        dao.insertStrings(listOf("en|a", "en|b", "en|c", "fr|a", "eng|a").map { id ->
            CachedString(id, id.substringBefore("|"), id.substringAfter("|"), "v-$id", 0L, false)
        })
    }

    @Test
    fun flowsEmitThePlaceholderUntilTheRowAppears() = runBlocking {
        val values = mutableListOf<String>()
        // take(2) ends the collection after the placeholder and the real value. Launching it on IO
        // leaves this thread free to poll and insert.
        val job = launch(Dispatchers.IO) { StringProvider.getFlow("new", "en").take(2).toList(values) }
        withTimeout(5000) { while (values.isEmpty()) Thread.sleep(10) }
        dao.insertStrings(listOf(CachedString("en|new", "en", "new", "New", 0L, false)))
        withTimeout(5000) { job.join() }

        // A missing key is emitted as "??key??" until its row is inserted.
        assertEquals(listOf("??new??", "New"), values)
        assertEquals("New", StringProvider.getStringFlow("new", "en", "Fallback").first())
        // getStringFlow swaps the placeholder for the fallback when the key has no row.
        assertEquals("Fallback", StringProvider.getStringFlow("none", "en", "Fallback").first())
        // ScopedFlow puts what it emits into the memory cache.
        assertEquals("??none??", ScopedFlow(dao.observeString("en", "none"), "none", "en").first())
        assertEquals("??none??", cache.snapshot()["en|none"])
    }

    @Test
    fun smartCacheWeighsLanguagesAndEvictsTheLeastImportantFirst() {
        // The capacity is 100 weight units, and "en" is the language that weighs least.
        val smart = SmartCache(100).apply { currentLanguage = "en" }
        smart.putAndTrack("en|a", "v")
        smart.putAndTrack("fr|b", "v")
        // (4 + 1) chars, current language, rare, recent: 5 * 1 * 4 * 1 / 4 = 5; another language doubles it.
        assertEquals(15, smart.size())

        smart.putAndTrack("en|c", "v")
        repeat(3) { smart.recordAccess("en|a") }
        // fr|b is evicted first because its weight of 10 is double that of the English entries.
        // Next comes en|c, which was used less often than en|a, which was read three more times.
        smart.evictLowestImportance(1)
        assertEquals(setOf("en|a", "en|c"), smart.snapshot().keys)
        smart.evictLowestImportance(1)
        assertEquals(setOf("en|a"), smart.snapshot().keys)

        // Tracking data of keys no longer cached and unused for an hour is dropped.
        smart.lastAccessTimes["gone"] = 0L
        smart.accessCounts["gone"] = 1
        SmartCache.evictStaleEntries(smart)
        // Only the tracking for the surviving en|a key is left.
        assertEquals(setOf("en|a"), smart.accessCounts.keys)

        // A replaced entry leaves with the weight it came in with
        val replaced = SmartCache(100)
        replaced.putAndTrack("en|a", "v")
        replaced.putAndTrack("en|a", "w")
        replaced.remove("en|a")
        assertEquals(0, replaced.size())

        // So do entries cached before a change of language
        runBlocking { StringProvider.get("a", "en") }
        StringProvider.setLocale("fr")
        assertEquals("fr", cache.currentLanguage)
        // setLocale counts one access for the new language.
        assertEquals(1, cache.languageAccessCounts["fr"])
        StringProvider.clearLanguageCache("en")
        assertEquals(0, cache.size())
    }

    @Test
    fun preloadWarmAndClear() = runBlocking {
        // Only two of the three English rows are loaded, namely a and b.
        StringProvider.preloadLanguage("en", maxStrings = 2)
        assertEquals(setOf("en|a", "en|b"), cache.snapshot().keys)

        StringProvider.clearMemoryCache()
        // Access counts survive clearMemoryCache, so c ends with 3, a with 1, and eng|a is counted
        // under "eng".
        repeat(3) { StringProvider.get("c", "en") }
        StringProvider.get("a", "en")
        StringProvider.get("a", "eng")
        StringProvider.clearMemoryCache()
        // With a limit of 1, warming loads only the most-accessed English key, c. eng|a does not
        // count as English.
        StringProvider.smartWarmCache("en", limit = 1)
        assertEquals(setOf("en|c"), cache.snapshot().keys)

        StringProvider.get("a", "eng")
        // Matching is done on the whole language code, so the "eng" entry stays.
        StringProvider.clearLanguageCache("en")
        assertEquals(setOf("eng|a"), cache.snapshot().keys)

        // Without clearDatabase only memory is emptied, and the three English rows remain.
        StringProvider.clearCache(clearDatabase = false)
        assertEquals(0, cache.size())
        assertEquals(3, StringProvider.getStringCount("en"))
        // ClearCacheAction also empties the database.
        ClearCacheAction()()
        assertEquals(0, StringProvider.getStringCount("en"))
        dao.insertStrings(listOf(CachedString("en|a", "en", "a", "A", 0L, false)))
        StringProvider.clearCache(clearDatabase = true)
        // With no rows left, no language is reported as available.
        assertEquals(emptyList<String>(), StringProvider.getAvailableLanguages())
    }

    @Test
    fun memoryPressureTrimsByLevel() = runBlocking {
        // Four entries are cached while "en" is current, and fr|a is the least important of them.
        listOf("en|a", "en|b", "en|c", "fr|a").forEach { StringProvider.get(it.substringAfter("|"), it.substringBefore("|")) }

        // A moderate trim removes one of the four entries.
        StringProvider.handleMemoryPressure(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertEquals(3, cache.snapshot().size)
        // The least important entry, of another language, went first.
        assertTrue(cache.snapshot().keys.none { it.startsWith("fr|") })

        StringProvider.get("a", "fr")
        // A level above TRIM_MEMORY_COMPLETE is not acted on, so all four entries stay.
        StringProvider.handleMemoryPressure(ComponentCallbacks2.TRIM_MEMORY_COMPLETE + 1)
        assertEquals(4, cache.snapshot().size)
        // The critical level removes fr|a again and keeps the three English entries.
        StringProvider.handleMemoryPressure(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals(setOf("en|a", "en|b", "en|c"), cache.snapshot().keys)

        // Two of the three entries are evicted, leaving one.
        StringProvider.evictLeastImportantEntries(2)
        assertEquals(1, cache.snapshot().size)
        StringProvider.adjustCacheSizeForMemory()
        assertEquals(1000, cache.maxSize())
    }

    @Test
    fun statisticsCountLookupsAndAccesses() = runBlocking {
        // With no lookups yet, the hit rate is 0 rather than a division by zero.
        assertEquals(0f, StringProvider.getCacheStatistics()["hitRate"])

        // The first en/a lookup misses and loads the row, and the next two hit. fr/a misses, and
        // so does fr/b, which has no row. That gives 2 hits and 3 misses, so the rate is 2 / 5 =
        // 0.4.
        StringProvider.get("a", "en")
        StringProvider.get("a", "en")
        StringProvider.get("a", "en")
        StringProvider.get("a", "fr")
        StringProvider.get("b", "fr")
        val stats = StringProvider.getCacheStatistics()
        assertEquals(2L, stats["hitCount"])
        assertEquals(3L, stats["missCount"])
        assertEquals(0.4f, stats["hitRate"])
        // The distribution counts cached keys per language, not lookups. "en" was looked up three
        // times but has one key, while "fr" has a and b.
        assertEquals(mapOf("en" to 1, "fr" to 2), stats["languageDistribution"])
        assertEquals("fr", stats["dominantLanguage"])

        val entries = StringProvider.getCacheEntries()
        // Entries are expected in descending order of access count, with en|a and its 3 reads
        // first.
        assertEquals(listOf("a" to 3, "a" to 1, "b" to 1), entries.map { it.originalString to it.accessCount })
        assertEquals("en", entries.first().languageCode)
        // Reading statistics leaves the three English rows in place.
        assertEquals(3, StringProvider.getStringCount("en"))
    }
}
