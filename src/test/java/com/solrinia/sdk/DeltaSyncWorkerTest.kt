/*
 * Runs DeltaSyncWorker directly through WorkManager's test builder, against a server with English
 * a and b and French a. The input keys are "languageCode" and "syncType". A run without "syncType"
 * is expected to perform a delta sync. The tests cover full and delta runs that rewrite the stored
 * rows, and a worker that starts the SDK itself from manifest meta-data after a reset. They also
 * cover logging and forgetting languages that are gone from the server, and the failure and retry
 * results.
 */
package com.solrinia.sdk

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.preferences.PreferencesProvider
import com.solrinia.sdk.sync.DeltaSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeltaSyncWorkerTest {
    private val server = TestServer("en" to mapOf("a" to "A", "b" to "B"), "fr" to mapOf("a" to "A fr"))
    private val dao get() = StringProvider.database!!.stringDao()

    /**
     * Each call builds a fresh worker from the given pairs as input data and returns the Result of
     * doWork.
     */
    private fun run(vararg input: Pair<String, String>) = runBlocking {
        TestListenableWorkerBuilder<DeltaSyncWorker>(app).setInputData(workDataOf(*input)).build().doWork()
    }

    @Before
    fun start() = startSdk(server.url)

    @After
    fun stop() = server.stop()

    @Test
    fun fullThenDeltaRunsChangeTheRows() = runBlocking {
        assertEquals(Result.success(), run("languageCode" to "en", "syncType" to "full"))
        assertEquals(mapOf("a" to "A", "b" to "B"), dao.getStringMapForLanguage("en"))

        // Keeps the rewrite strictly later than the first sync.
        Thread.sleep(5)
        server.write("en", mapOf("b" to "B2", "c" to "C"))
        assertEquals(Result.success(), run("languageCode" to "en"))
        // Key "a" is missing from the new file, so the delta run deletes its row as well as
        // changing b and adding c.
        assertEquals(mapOf("b" to "B2", "c" to "C"), dao.getStringMapForLanguage("en"))

        server.write("en", mapOf("d" to "D"))
        // A full run replaces every row with the file's contents.
        assertEquals(Result.success(), run("languageCode" to "en", "syncType" to "full"))
        assertEquals(mapOf("d" to "D"), dao.getStringMapForLanguage("en"))
    }

    @Test
    fun aRunStartsTheSdkFromTheManifestWhenNothingElseDid() = runBlocking {
        // The reset clears the singletons, but the meta-data set in @Before stays, so the worker
        // can start the SDK on its own.
        resetSdk()
        assertEquals(Result.success(), run("languageCode" to "en", "syncType" to "full"))
        assertEquals(mapOf("a" to "A", "b" to "B"), dao.getStringMapForLanguage("en"))
    }

    @Test
    fun languagesGoneFromTheServerAreReportedAndForgotten() = runBlocking {
        run("languageCode" to "en")
        val prefs = PreferencesProvider.getInstance(app)
        // A run for "en" records every language the server lists, including "fr".
        assertEquals(setOf("en", "fr"), prefs.getKnownLanguages())

        server.remove("fr")
        run("languageCode" to "en")
        // The log tag and message text must match exactly.
        assertTrue(ShadowLog.getLogsForTag("SolriniaSDK").any { it.msg == "Detected 1 deleted languages: fr" })
        assertEquals(setOf("en"), prefs.getKnownLanguages())
    }

    @Test
    fun badInputFailsAndADownServerRetriesThreeTimes() {
        // Bad input fails without retry and puts the reason under "error".
        assertEquals(Result.failure(workDataOf("error" to "Missing languageCode")), run("syncType" to "full"))
        assertEquals(Result.failure(workDataOf("error" to "Unknown sync type: other")), run("languageCode" to "en", "syncType" to "other"))

        server.stop()
        // With the server down, the first three delta runs ask for a retry and the fourth fails. A
        // full run after that is still expected to ask for a retry.
        repeat(3) { assertEquals(Result.retry(), run("languageCode" to "en")) }
        assertTrue(run("languageCode" to "en") is Result.Failure)
        assertEquals(Result.retry(), run("languageCode" to "en", "syncType" to "full"))
    }
}
