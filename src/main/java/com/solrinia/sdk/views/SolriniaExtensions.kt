/*
 * Binds TextView text to strings that StringProvider looks up by key. solrinia picks the language,
 * falling back to the device locale, and a fallback text. It then posts work that runs in the
 * lifecycleScope of the view tree's lifecycle owner; with no owner found, the text stays as it is.
 * solriniaOnce forces a single lookup, and applySolriniaTags walks a hierarchy binding tagged
 * TextViews.
 */
package com.solrinia.sdk.views

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.launch

public fun TextView.solrinia(
    key: String,
    language: String? = null,
    defaultText: String? = null,
    reactive: Boolean = true
) {
    val lang = language ?: StringProvider.deviceLocale()
    // With defaultText null and the view showing "Hello", the fallback is "Hello".
    val fallback = defaultText ?: text?.toString().orEmpty()
    
    // Reactive collection needs StringProvider initialized; otherwise one getString call sets the
    // text.
    if (reactive && StringProvider.isInitialized()) {
        post {
            ViewTreeLifecycleOwner.get(this@solrinia)?.lifecycleScope?.launch {
                // Collection keeps updating the text until the lifecycle scope is cancelled.
                StringProvider.getStringFlow(key, lang, fallback).collect { this@solrinia.text = it }
            }
        }
        } else {
            post {
                ViewTreeLifecycleOwner.get(this@solrinia)?.lifecycleScope?.launch {
                    this@solrinia.text = StringProvider.getString(key, lang, fallback)
                }
            }
        }
}

public fun TextView.solriniaOnce(
    key: String,
    language: String? = null,
    defaultText: String? = null
) {
    solrinia(key, language, defaultText, false)
}

/**
 * Scans a view hierarchy and applies "solrinia:" tags using Flow-based binding.
 */
public fun View.applySolriniaTags() {
    when (this) {
        is TextView -> {
            val tagValue = tag?.toString()
            if (tagValue != null && tagValue.isNotEmpty()) {
                // A tag without the prefix is used whole as the key, so "solrinia:title" and
                // "title" both give the key "title".
                val key = if (tagValue.startsWith("solrinia:")) {
                    tagValue.substringAfter("solrinia:")
                } else {
                    tagValue
                }
                solrinia(key, defaultText = text?.toString())
            }
        }
        is ViewGroup -> {
            for (i in 0 until childCount) {
                // Recursion reaches nested groups, so every TextView at any depth is checked.
                getChildAt(i).applySolriniaTags()
            }
        }
    }
}
