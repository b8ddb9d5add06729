package com.solrinia.sdk.views

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Sets the key before running block, so anything block changes applies after binding. Returns the
 * same view for chaining.
 */
public fun sbTextView.withString(key: String, language: String? = null, defaultText: String = "", block: (sbTextView.() -> Unit)? = null): sbTextView {
    setStringKey(key, language, defaultText)
    block?.invoke(this)
    return this
}
/**
 * With a null key the view is created unbound, and language and defaultText are ignored.
 */
public fun Context.sbTextView(key: String? = null, language: String? = null, defaultText: String = "", block: (sbTextView.() -> Unit)? = null): sbTextView {
    return sbTextView(this).apply {
        if (key != null) {
            setStringKey(key, language, defaultText)
        }
        block?.invoke(this)
    }
}
/*
* Apply Solrinia to all sbTextView in the Activity's content view hierarchy.
* This method should be called after the content view is set.
* */
public fun Activity.applySolriniaToAll() {
    sbTextView.applyToAll(findViewById<View>(android.R.id.content)!!)
}

public fun Fragment.applySolriniaToAll() {
    // view is null before onCreateView returns and after the view is destroyed. In that case
    // nothing is applied.
    view?.let { sbTextView.applyToAll(it) }
}

public fun ViewGroup.applySolriniaToAll() {
    sbTextView.applyToAll(this)
}
