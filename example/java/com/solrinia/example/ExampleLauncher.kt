package com.solrinia.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, with Robolectric standing in for a device: starts ExampleActivity, lets its
 * looper and the sync run and prints what the views show; once a file in the server's data folder
 * (-Dexample.data) changes, presses Refresh and prints again.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        settle(content)
        show("After start-up", content)

        val data = File(System.getProperty("example.data", "target/example-data"))
        val seen = stamp(data)
        println("Change a value in ${data.path}/en.properties; waiting...")
        while (stamp(data) == seen) Thread.sleep(200)

        activity.findViewById<Button>(R.id.refresh)!!.performClick()
        settle(content)
        show("After Refresh", content)
    }

    private fun stamp(data: File) = data.listFiles()!!.associate { it.name to it.lastModified() }

    private fun texts(view: View): List<String> = when (view) {
        is Button -> emptyList()
        is TextView -> listOf("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until the texts have stayed the same for three seconds. */
    private fun settle(content: ViewGroup) {
        var last = texts(content)
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - stableSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val now = texts(content)
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
    }

    private fun show(title: String, content: ViewGroup) {
        println("== $title")
        texts(content).forEach { println("  $it") }
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
