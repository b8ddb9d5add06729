/*
 * Checks that one-shot loaders and flow-based binders put server strings into TextViews. The SDK
 * is started against a local server that holds a single English key. Each one-shot loader then
 * fills a view with a stored key or a missing key, and a missing key shows the loader's default.
 * Next, four binders are launched on IO threads for a key the server does not have yet. Once all
 * four show their default, the key is written and refreshed, and every view must switch to it and
 * keep that text after its job is cancelled.
 */
package com.solrinia.sdk

import android.widget.TextView
import app.binding.TextBindingLoader
import app.binding.TextFlowBinder
import app.sync.setText
import app.text.binding.FlowTextBinder
import app.text.binding.KeyFlowCollector
import app.text.binding.KeyTextLoader
import app.text.binding.PlainFlowTextBinder
import app.text.binding.StringTextLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindersTest {
    /**
     * Only "home.title" exists at first, so "missing" and "new" both start absent.
     */
    private val server = TestServer("en" to mapOf("home.title" to "Home"))

    @After
    fun stop() = server.stop()

    @Test
    fun oneShotAndReactiveBindersShowServerStrings() = runBlocking {
        startSdk(server.url)
        val view = TextView(app)
        // The loader is invoked with the test's coroutine scope.
        KeyTextLoader(view, "home.title", "en", "Default")(this)
        assertEquals("Home", view.text.toString())
        StringTextLoader(view, "missing", "en", "Fallback").load()
        assertEquals("Fallback", view.text.toString())
        // The default is empty here, but the key exists, so the server value is shown.
        TextBindingLoader(view, "home.title", "en", "").load()
        assertEquals("Home", view.text.toString())
        setText(view, "missing", null, "Set fallback")
        assertEquals("Set fallback", view.text.toString())

        val reactive = List(4) { TextView(app) }
        val jobs = listOf(
            launch(Dispatchers.IO) { FlowTextBinder(reactive[0], "new", "en", "Waiting").bind() },
            launch(Dispatchers.IO) { KeyFlowCollector(reactive[1], "new", "en", "Waiting")(this) },
            launch(Dispatchers.IO) { PlainFlowTextBinder(reactive[2], "new", "en", "Waiting").bind() },
            launch(Dispatchers.IO) { TextFlowBinder(reactive[3], "new", "en", "Waiting").bind() },
        )
        // The binders set text on the main looper, which waitFor drives until every view shows the
        // default.
        waitFor { reactive.all { it.text.toString() == "Waiting" } }
        server.write("en", mapOf("home.title" to "Home", "new" to "New"))
        // The binders only see "New" once the refresh has stored the new row.
        assertTrue(StringProvider.refreshFromNetwork("en"))
        waitFor { reactive.all { it.text.toString() == "New" } }
        // Closing the screen cancels the bindings, which leave the text as it is
        jobs.forEach { it.cancelAndJoin() }
        assertTrue(reactive.all { it.text.toString() == "New" })
    }
}
