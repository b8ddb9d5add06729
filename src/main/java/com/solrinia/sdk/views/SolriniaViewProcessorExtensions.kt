package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.launch

/**
 * Installs the factory only when the inflater has none, because LayoutInflater throws if factory2
 * is set a second time.
 */
public fun Activity.enableSolriniaViews() {
    // Check if factory is already set
    if (layoutInflater.factory2 == null) {
        // Set a new factory
        layoutInflater.factory2 = SolriniaViewProcessor.Factory(
            delegate = layoutInflater.factory2
        )
    }
    
    // Install the processor if not already done
    SolriniaViewProcessor.install(this)
}

/**
 * Process all "solrinia:"-tagged TextViews in an activity's view hierarchy
 */
public fun Activity.processSolriniaViews() {
    // Throws if no view has the content id.
    val rootView = findViewById<View>(android.R.id.content)!!
    processViewHierarchy(rootView, this)
}

/**
 * Process all "solrinia:"-tagged TextViews in a view hierarchy
 */
public fun View.processSolriniaViews(context: Context) {
    processViewHierarchy(this, context)
}

private fun processViewHierarchy(view: View, context: Context) {
    when {
        view is TextView -> {
            val tag = view.tag?.toString()
            // Unlike applySolriniaTags, only tags with the solrinia: prefix are bound.
            if (tag?.startsWith("solrinia:") == true) {
                val key = tag.substringAfter("solrinia:")
                // Always reactive and in the device locale, with the current text as the fallback.
                applySolriniaToTextView(view, key, null, view.text?.toString() ?: "", true, context)
            }
        }
        view is ViewGroup -> {
            for (i in 0 until view.childCount) {
                processViewHierarchy(view.getChildAt(i), context)
            }
        }
    }
}

private fun applySolriniaToTextView(
    view: TextView,
    key: String,
    language: String?,
    defaultText: String,
    reactive: Boolean,
    context: Context
) {
    val lang = language ?: StringProvider.deviceLocale()
    
    // There is no one-shot path here. Before StringProvider is initialized, the text is left
    // unchanged.
    if (reactive && StringProvider.isInitialized()) {
        view.post {
            ViewTreeLifecycleOwner.get(view)?.lifecycleScope?.launch {
                StringProvider.getStringFlow(key, lang, defaultText).collect { view.text = it }
            }
        }
    }
}
