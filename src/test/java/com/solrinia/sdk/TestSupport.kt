/*
 * Shared helpers for the SDK tests. TestServer writes each language as a properties file into a
 * temporary folder and serves it over https with TOKEN. startSdk always calls resetSdk first, so
 * each test starts from empty singletons, then sets the manifest meta-data and runs autoInitialize
 * as the library would. waitFor drives the main looper for work that reaches views through it.
 */
package com.solrinia.sdk

import android.app.Application
import android.os.Bundle
import android.os.Looper
import app.preferences.AppPreferences
import app.sync.SolriniaAutoInit
import com.solrinia.sdk.database.SolriniaDatabase
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StringsServer

/**
 * startSdk uses this by default, and the server only accepts this token.
 */
const val TOKEN = "test-token"

/**
 * This is a getter, so each use reads the application Robolectric set up for the current test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** The stand-in server on a free port, with its own data folder. */
class TestServer(vararg languages: Pair<String, Map<String, String>>) {
    val dir: Path = Files.createTempDirectory("strings")
    private val server = StringsServer(dir, TOKEN)
    val port: Int

    // Files are written before start, and port 0 asks start to bind a free port, which it returns.
    init {
        languages.forEach { (lang, strings) -> write(lang, strings) }
        port = server.start(0)
    }

    // The URL uses https and the "localhost" name, the form that startup accepts.
    val url get() = "https://localhost:$port/"

    fun write(lang: String, strings: Map<String, String>) {
        // Each entry becomes a "key=value" line with its backslashes doubled, so that the
        // properties reader gives them back as written. For example, One\nTwo with a literal
        // backslash is written as One\\nTwo and read back as One\nTwo.
        val text = strings.entries.joinToString("") { (k, v) -> "$k=${v.replace("\\", "\\\\")}\n" }
        Files.writeString(dir.resolve("$lang.properties"), text)
    }

    // Files.delete throws if the language file does not exist.
    fun remove(lang: String) = Files.delete(dir.resolve("$lang.properties"))

    fun stop() = server.stop()
}

/** Drops the SDK's singletons, which outlive a test's application. */
fun resetSdk() {
    // The database instance is closed before being set to null, so each test opens a fresh one.
    val field = SolriniaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as SolriniaDatabase?)?.close()
    field.set(null, null)
    AppPreferences.instance = null
    StringProvider.database = null
    StringProvider.memoryCache = null
    StringProvider.keyValueStore = null
    StringProvider.networkClient = null
    // Clearing this flag lets autoInitialize run again.
    SolriniaAutoInit::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(SolriniaAutoInit, false)
    // Clearing the cached locale makes the next read pick up the locale from the new meta-data.
    StringProvider::class.java.getDeclaredField("cachedLocale").apply { isAccessible = true }.set(StringProvider, null)
}

/** Sets the application's manifest meta-data, then starts the SDK as the library does. */
fun startSdk(url: String?, token: String? = TOKEN, locale: String = "en") {
    resetSdk()
    // A null URL or token leaves its key out entirely, which is how the offline and refused-start
    // cases are set up.
    val metaData = Bundle().apply {
        url?.let { putString("com.solrinia.api_url", it) }
        token?.let { putString("com.solrinia.api_token", it) }
        putString("com.solrinia.default_locale", locale)
    }
    // The meta-data is written into the package info that Robolectric's package manager hands to
    // the SDK.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
    SolriniaAutoInit.autoInitialize(app)
}

/** Runs the main looper until the condition holds, for work that goes through Dispatchers.Main. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException with "timed out" once the deadline passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the tasks posted to the main looper, then sleeps so that IO threads can make
        // progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
