package com.solrinia.sdk

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server = TestServer("en" to mapOf("home.title" to "Home"))

    @After
    fun stop() = server.stop()

    @Test
    fun autoInitializeFromManifestReachesTheServer() = runBlocking {
        startSdk(server.url)

        // A URL together with a token gives the SDK a network client.
        assertTrue(StringProvider.hasNetworkCapabilities())
        assertEquals("en", StringProvider.deviceLocale())
        assertEquals("Home", StringProvider.get("home.title", "en", allowNetworkFetch = true))
    }

    @Test
    fun withoutTokenTheSdkRunsOffline() = runBlocking {
        startSdk(server.url, token = null)

        assertTrue(StringProvider.isInitialized())
        assertFalse(StringProvider.hasNetworkCapabilities())
        // allowNetworkFetch has no effect without a client, so the lookup gives the placeholder.
        assertEquals("??home.title??", StringProvider.get("home.title", "en", allowNetworkFetch = true))
    }

    @Test
    fun insecureOrUnlistedUrlsAreRefused() {
        // Plain http is refused, and the SDK stays uninitialized.
        startSdk("http://localhost:${server.port}/")
        assertFalse(StringProvider.isInitialized())

        // Addressing the same server by IP is refused, while "localhost" is accepted. No client is
        // created.
        startSdk("https://127.0.0.1:${server.port}/")
        assertFalse(StringProvider.isInitialized())
        assertNull(StringProvider.networkClient)
    }

    @Test
    fun aWrongTokenGetsNoStrings() = runBlocking {
        startSdk(server.url, token = "wrong")

        // The client is still created with a wrong token, but the server turns its requests away.
        assertNotNull(StringProvider.networkClient)
        assertFalse(StringProvider.refreshFromNetwork("en"))
        assertEquals("??home.title??", StringProvider.get("home.title", "en", allowNetworkFetch = true))
    }
}
