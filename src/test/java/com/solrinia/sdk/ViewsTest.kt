package com.solrinia.sdk

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.solrinia.sdk.views.StringContainerBuilder
import com.solrinia.sdk.views.applySolriniaTags
import com.solrinia.sdk.views.processSolriniaViews
import com.solrinia.sdk.views.sbTextView
import com.solrinia.sdk.views.solrinia
import com.solrinia.sdk.views.solriniaOnce
import com.solrinia.sdk.views.withString
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val server = TestServer(
        "en" to mapOf("home.title" to "Home", "greeting" to "Hello", "other" to "Other"),
        "fr" to mapOf("home.title" to "Accueil", "greeting" to "Bonjour"),
    )

    @Before
    fun start() = startSdk(server.url)

    @After
    fun stop() = server.stop()

    private fun launch(solriniaViews: Boolean = false): TestActivity =
        Robolectric.buildActivity(TestActivity::class.java, Intent(app, TestActivity::class.java).putExtra("solriniaViews", solriniaViews))
            .setup().get()

    private fun synced() = runBlocking {
        assertTrue(StringProvider.refreshFromNetwork("en") && StringProvider.refreshFromNetwork("fr"))
    }

    @Test
    fun sbTextViewShowsServerStrings() {
        val activity = launch()
        val title = activity.findViewById<sbTextView>(R.id.title)!!
        val greeting = activity.findViewById<sbTextView>(R.id.greeting)!!
        waitFor { title.text.toString() == "Home" && greeting.text.toString() == "Hello" }
        assertEquals("greeting", greeting.tag)
        // Inflated before it had a lifecycle owner, the view still follows later changes, and again
        // once it is detached and attached, as in a recycled list
        Thread.sleep(5)
        server.write("en", mapOf("home.title" to "Home 2", "greeting" to "Hello", "other" to "Other"))
        runBlocking { StringProvider.refreshFromNetwork("en") }
        waitFor { title.text.toString() == "Home 2" }
        val root = activity.findViewById<LinearLayout>(R.id.root)!!
        root.removeView(title)
        root.addView(title, 0)
        Thread.sleep(5)
        server.write("en", mapOf("home.title" to "Home 3", "greeting" to "Hello", "other" to "Other"))
        runBlocking { StringProvider.refreshFromNetwork("en") }
        waitFor { title.text.toString() == "Home 3" }
        Thread.sleep(5)
        server.write("en", mapOf("home.title" to "Home", "greeting" to "Hello", "other" to "Other"))
        title.reload(forceNetwork = true)
        waitFor { title.text.toString() == "Home" }
        // A load that a newer one cancels must leave the text to the newer one
        val shown = mutableListOf<String>()
        title.doAfterTextChanged { shown += it.toString() }

        greeting.setLanguage("fr")
        title.setKey("other")
        waitFor { greeting.text.toString() == "Bonjour" && title.text.toString() == "Other" }

        server.write("en", mapOf("home.title" to "Home", "greeting" to "Hello", "other" to "Other 2"))
        title.reload(forceNetwork = true)
        waitFor { title.text.toString() == "Other 2" }
        assertFalse("❌ Error" in shown)

        sbTextView.applyToAll(root)
        waitFor { greeting.text.toString() == "Hello" }

        val built = StringContainerBuilder(activity, root).stringText("home.title")
        val french = activity.sbTextView("greeting", "fr")
        val configured = sbTextView(activity).withString("missing", "en", "Fallback")
        waitFor { built.text.toString() == "Home" && french.text.toString() == "Bonjour" && configured.text.toString() == "Fallback" }
    }

    @Test
    fun plainTextViewsBindByExtensionTagAndAttribute() {
        synced()
        val activity = launch(solriniaViews = true)
        val attributed = activity.findViewById<TextView>(R.id.attributed)!!
        val tagged = activity.findViewById<TextView>(R.id.tagged)!!
        val plain = activity.findViewById<TextView>(R.id.plain)!!
        val title = activity.findViewById<TextView>(R.id.title)!!
        waitFor { attributed.text.toString() == "Bonjour" }

        activity.processSolriniaViews()
        plain.solriniaOnce("missing", defaultText = "Fallback")
        title.solrinia("greeting", "fr")
        waitFor { tagged.text.toString() == "Hello" && plain.text.toString() == "Fallback" && title.text.toString() == "Bonjour" }

        tagged.tag = "home.title"
        plain.tag = "solrinia:other"
        activity.findViewById<LinearLayout>(R.id.root)!!.applySolriniaTags()
        waitFor { tagged.text.toString() == "Home" && plain.text.toString() == "Other" }
    }

    @Test
    fun activityAndFragmentIntegration() {
        synced()
        val activity = launch()
        activity.enableSolrinia(autoReplace = true)
        val converted = activity.findViewById<TextView>(R.id.plain)!!
        assertTrue(converted is sbTextView)
        waitFor { converted.text.toString() == "Home" }

        activity.setSolriniaLanguage("fr")
        // A plain TextView set by id takes the language chosen last
        activity.setSolriniaText(R.id.tagged, "greeting", "Default")
        waitFor { converted.text.toString() == "Accueil" && activity.findViewById<TextView>(R.id.tagged)!!.text.toString() == "Bonjour" }

        var refreshed: Boolean? = null
        activity.refreshSolrinia { refreshed = it }
        waitFor { refreshed == true }

        var scoped = false
        activity.solrinia { scoped = true }
        assertTrue(scoped)

        val fragment = TestFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.root, fragment).commitNow()
        val fragmentTitle = fragment.requireView().findViewById<sbTextView>(R.id.title)!!
        fragment.applySolrinia()
        waitFor { fragmentTitle.text.toString() == "Accueil" }
        fragment.setSolriniaText(R.id.tagged, "greeting", "Default")
        fragment.setSolriniaText(R.id.title, "greeting", "Default")
        val fragmentTagged = fragment.requireView().findViewById<TextView>(R.id.tagged)!!
        waitFor { fragmentTitle.text.toString() == "Bonjour" && fragmentTagged.text.toString() == "Bonjour" }
    }
}
