/*
 * Builds sbTextViews for string keys and adds each to the given container with full width and
 * wrapped height.
 */
package com.solrinia.sdk.views

import android.content.Context
import android.view.ViewGroup

public class StringContainerBuilder(
    private val context: Context,
    private val container: ViewGroup
) {
    public fun stringText(key: String, defaultText: String = "", init: (sbTextView.() -> Unit)? = null): sbTextView {
        val textView = sbTextView(context).apply {
            setKey(key, defaultText)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // init runs before addView, so it sees the view before it is attached.
        init?.invoke(textView)
        container.addView(textView)
        return textView
    }
}
