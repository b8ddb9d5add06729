package com.solrinia.sdk

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.sync.ActivityGuard
import app.sync.preloadLanguageTask
import app.sync.RefreshStringsAction
import app.sync.SolriniaAutoInit
import app.sync.setText
import com.solrinia.sdk.views.sbTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// MARK: - TextView Extensions

/**
 * Set solrinia text key programmatically
 */
fun TextView.setSolriniaText(
    key: String, 
    language: String? = null, 
    defaultValue: String = ""
) {
    // Initialize solrinia if needed
    if (!StringProvider.isInitialized()) {
        SolriniaAutoInit.autoInitialize(context)
    }
    
    // The text is set in a coroutine, so it is not yet applied when this function returns.
    CoroutineScope(Dispatchers.Main).launch {
        setText(this@setSolriniaText, key, language, defaultValue)
    }
}

/**
 * Convert regular TextView to sbTextView
 */
fun TextView.convertToSolrinia(
    stringKey: String? = null,
    language: String? = null,
    autoDetect: Boolean = true
): Boolean {
    return try {
        // Already sbTextView - return true
        if (this is sbTextView) {
            // This return exits the function, not just the try block.
            return true
        }
        
        // An explicit stringKey always wins; detection runs only when it is null and autoDetect is
        // true.
        val detectedKey = stringKey ?: if (autoDetect) detectStringKeyFromText(this.text?.toString()) else null
        if (detectedKey == null) {
            return false  // Can't convert without key
        }
        
        // The text shown before conversion becomes the default value passed to configure.
        val currentText = this.text?.toString() ?: ""
        
        // Create sbTextView replacement
        val sbTextView = sbTextView(this.context)
        
        // Copy basic visual properties
        copyVisualProperties(sbTextView, this)
        
        // Configure the sbTextView with all properties enabled by default
        sbTextView.configure(
            key = detectedKey,
            language = language,
            defaultText = currentText
        )
        
        // Replace in parent hierarchy; without a parent the view can't be converted
        val parent = this.parent as? android.view.ViewGroup ?: return false
        // Capture the index before removal so the replacement goes back at the same position among
        // its siblings.
        val index = parent.indexOfChild(this)
        val layoutParams = this.layoutParams
        
        parent.removeViewAt(index)
        sbTextView.layoutParams = layoutParams
        parent.addView(sbTextView, index)
        
        // Converted TextView to sbTextView with key: $detectedKey
        true
    } catch (e: Exception) {
        android.util.Log.e("SolriniaSDK", "Failed to convert TextView to sbTextView: ${e.message}", e)
        // Any failure is logged and reported as false instead of being thrown.
        false
    }
}

// MARK: - Activity Extensions

/**
 * Initialize solrinia for Activity
 */
fun AppCompatActivity.initializeSolrinia(autoReplace: Boolean = false) {
    SolriniaAutoInit.autoInitialize(this)
    
    if (autoReplace) {
        // Convert all TextViews to sbTextViews
        val rootView = findViewById<android.view.ViewGroup>(android.R.id.content)
        // If the content root is not found, nothing is converted.
        rootView?.let { convertTextViewsToSolrinia(it) }
    }
}

/**
 * Apply solrinia resources to all sbTextViews in activity
 */
fun AppCompatActivity.applySolrinia() {
    val rootView = findViewById<android.view.ViewGroup>(android.R.id.content)
    rootView?.let { sbTextView.applyToAll(it) }
}

/**
 * Set app language for all solrinia views in activity
 */
fun AppCompatActivity.setSolriniaLanguage(language: String) {
    StringProvider.setLocale(language)
    
    val rootView = findViewById<android.view.ViewGroup>(android.R.id.content)
    rootView?.let { updateLanguageForAllSolriniaViews(it, language) }
}

/**
 * Change language with callback
 */
@Deprecated("Use setSolriniaLanguage for better performance", ReplaceWith("setSolriniaLanguage(language)"))
fun AppCompatActivity.changeLanguage(language: String, callback: ((Boolean) -> Unit)? = null) {
    try {
        setSolriniaLanguage(language)
        // The callback gets true only if setSolriniaLanguage threw nothing.
        callback?.invoke(true)
    } catch (e: Exception) {
        android.util.Log.e("SolriniaSDK", "Error changing language: ${e.message}", e)
        callback?.invoke(false)
    }
}

/**
 * Scoped API: initializes solrinia and runs [block] on an [ActivityGuard]
 */
inline fun AppCompatActivity.solrinia(block: ActivityGuard.() -> Unit) {
    SolriniaAutoInit.autoInitialize(this)
    val guard = ActivityGuard(this)
    guard.block()
}

/**
 * Main integration method for Activities
 */
fun AppCompatActivity.enableSolrinia(
    autoReplace: Boolean = false,
    language: String? = null,
    preloadStrings: Boolean = true
) {
    // 1. Initialize solrinia
    SolriniaAutoInit.autoInitialize(this)
    
    // 2. Convert TextViews if requested
    if (autoReplace) {
        val rootView = findViewById<android.view.ViewGroup>(android.R.id.content)
        rootView?.let { convertTextViewsToSolrinia(it) }
    }
    
    // 3. Set language if specified
    language?.let { setSolriniaLanguage(it) }
    
    // 4. Start preloading
    if (preloadStrings) {
        // Without an explicit language, the device locale is preloaded.
        val preloadLang = language ?: StringProvider.deviceLocale()
        // Tied to lifecycleScope, so the preload is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            preloadLanguageTask(preloadLang, 500)
        }
    }
    
    // 5. Apply to all sbTextViews
    applySolrinia()
}

// MARK: - Fragment Extensions

/**
 * Initialize solrinia for Fragment
 */
fun Fragment.initializeSolrinia(autoReplace: Boolean = false) {
    // requireContext throws if the fragment is not attached.
    val context = requireContext()
    SolriniaAutoInit.autoInitialize(context)
    
    if (autoReplace) {
        // view is null before onCreateView and after onDestroyView, so nothing is converted then.
        view?.let { convertTextViewsToSolrinia(it) }
    }
}

/**
 * Apply solrinia resources to all sbTextViews in fragment
 */
fun Fragment.applySolrinia() {
    view?.let { sbTextView.applyToAll(it) }
}

/**
 * Set app language for all solrinia views in fragment
 */
fun Fragment.setSolriniaLanguage(language: String) {
    StringProvider.setLocale(language)
    
    view?.let { updateLanguageForAllSolriniaViews(it, language) }
}

/**
 * Change language with callback for Fragment
 */
@Deprecated("Use setSolriniaLanguage for better performance", ReplaceWith("setSolriniaLanguage(language)"))
fun Fragment.changeLanguage(language: String, callback: ((Boolean) -> Unit)? = null) {
    try {
        setSolriniaLanguage(language)
        callback?.invoke(true)
    } catch (e: Exception) {
        android.util.Log.e("SolriniaSDK", "Error changing language in fragment: ${e.message}", e)
        callback?.invoke(false)
    }
}

// MARK: - Convenience Methods

/**
 * Set text using resource ID and key
 */
fun AppCompatActivity.setSolriniaText(viewId: Int, key: String, defaultValue: String = "") {
    val view = findViewById<TextView>(viewId)
    view?.let { tv ->
        if (tv is sbTextView) {
            tv.setKey(key, defaultValue)
        } else {
            tv.setSolriniaText(key, null, defaultValue)
        }
    }
}

/**
 * Set text using resource ID and key for Fragment
 */
fun Fragment.setSolriniaText(viewId: Int, key: String, defaultValue: String = "") {
    val view = view?.findViewById<TextView>(viewId)
    view?.let { tv ->
        if (tv is sbTextView) {
            tv.setKey(key, defaultValue)
        } else {
            tv.setSolriniaText(key, null, defaultValue)
        }
    }
}

/**
 * Refresh all solrinia views
 */
fun AppCompatActivity.refreshSolrinia(callback: ((Boolean) -> Unit)? = null) {
    lifecycleScope.launch {
        RefreshStringsAction(this@refreshSolrinia, callback)()
    }
}

// MARK: - Private Helpers

private fun convertTextViewsToSolrinia(view: View) {
    if (view is TextView && view !is sbTextView) {
        view.convertToSolrinia(null, null, true)
    } else if (view is android.view.ViewGroup) {
        // Iterating by index is valid while converting, because each conversion puts the
        // replacement back at the same index and childCount stays the same; a failed conversion
        // leaves the child untouched.
        for (i in 0 until view.childCount) {
            convertTextViewsToSolrinia(view.getChildAt(i))
        }
    }
}

private fun updateLanguageForAllSolriniaViews(view: View, language: String) {
    // Recursion stops at an sbTextView and does not descend into it.
    if (view is sbTextView) {
        view.setLanguage(language)
    } else if (view is android.view.ViewGroup) {
        for (i in 0 until view.childCount) {
            updateLanguageForAllSolriniaViews(view.getChildAt(i), language)
        }
    }
}

private fun detectStringKeyFromText(text: String?): String? {
    if (text.isNullOrEmpty()) return null
    
    // Check for @sb/key pattern
    val solriniaMatch = Regex("@sb/([a-zA-Z0-9_.:]+)").find(text)
    if (solriniaMatch != null) {
        return solriniaMatch.groupValues[1]
    }
    
    // Check for @string/key pattern
    val stringMatch = Regex("@string/([a-zA-Z0-9_]+)").find(text)
    if (stringMatch != null) {
        // Underscores in resource names become dots, for example "@string/home_title" gives
        // "home.title".
        return stringMatch.groupValues[1].replace('_', '.')
    }
    
    return null
}

private fun copyVisualProperties(target: sbTextView, source: TextView) {
    // TextView.textSize reads back in pixels but the setter takes sp, so divide by scaledDensity:
    // 42px at a scaledDensity of 2.625 becomes 16sp.
    target.textSize = source.textSize / target.resources.displayMetrics.scaledDensity
    target.setTextColor(source.currentTextColor)
    target.typeface = source.typeface
    target.gravity = source.gravity
    target.setPadding(source.paddingLeft, source.paddingTop, source.paddingRight, source.paddingBottom)
    target.isAllCaps = source.isAllCaps
    target.letterSpacing = source.letterSpacing
    target.setLineSpacing(source.lineSpacingExtra, source.lineSpacingMultiplier)
    target.background = source.background
    // The id moves to the replacement, so findViewById with the old id finds the new view once the
    // original is removed.
    target.id = source.id
    // A tag already set on the replacement is never overwritten.
    if (source.tag != null && target.tag == null) {
        target.tag = source.tag
    }
}
