/*
 * Binds the greeting view to a server string and lets the Refresh button sync again, showing in
 * the status view whether that worked.
 */
package com.solrinia.example

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solrinia.sdk.enableSolrinia
import com.solrinia.sdk.refreshSolrinia
import com.solrinia.sdk.views.solrinia

/** Shows strings from the server in two sbTextViews and a plain TextView; Refresh syncs again. */
class ExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        // Called after setContentView, so the findViewById calls below find the layout's views.
        enableSolrinia()

        findViewById<TextView>(R.id.greeting)!!.solrinia("greeting")
        val status = findViewById<TextView>(R.id.status)!!
        findViewById<Button>(R.id.refresh)!!.setOnClickListener {
            // The callback gets true when the sync worked and false when it failed.
            refreshSolrinia { ok -> status.text = if (ok) "Refreshed" else "Refresh failed" }
        }
    }
}
