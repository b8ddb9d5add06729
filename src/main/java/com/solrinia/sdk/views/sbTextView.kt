package com.solrinia.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView.BufferType
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.sync.SolriniaAutoInit
import app.text.binding.SbFlowTextBinder
import app.text.binding.SbRefreshTask
import app.text.binding.SbTextLoader
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * sbTextView with XML attribute support
 * Usage in XML:
 * 
 * <com.solrinia.sdk.views.sbTextView
 *     android:id="@+id/myTextView"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"
 *     app:stringKey="app.title"
 *     app:defaultText="My App"
 *     app:autoInitialize="true"
 * />
 */
class sbTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    // Configuration attributes
    @JvmField
    var stringKey: String? = null
    @JvmField
    var stringLanguage: String? = null
    @JvmField
    var defaultText: String = ""
    private var showLoadingIndicator: Boolean = false
    private var autoInitialize: Boolean = true
    private var reactiveUpdates: Boolean = true
    @JvmField
    var networkFallback: Boolean = true
    
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    // TextView's constructor calls setText before this class's fields exist; until the init block
    // has run, setText only shows the text, and the init block reads android:text itself.
    private var constructed = false
    private var currentJob: Job? = null

    // Patterns for automatic detection
    private val stringKeyPattern = Regex("@string/([a-zA-Z0-9_]+)")
    private val solriniaKeyPattern = Regex("@sb/([a-zA-Z0-9_.:]+)")

    /**
     * This check runs before the XML attributes are read, so it always sees the field default of
     * true and ignores app:autoInitialize.
     */
    init {
        // Auto-initialize Solrinia if needed
        if (autoInitialize) {
            if (!StringProvider.isInitialized()) {
                SolriniaAutoInit.autoInitialize(context)
            }
        }

        // Parse XML attributes
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.sbTextView)
            try {
                // Get custom attributes
                stringKey = typedArray.getString(R.styleable.sbTextView_stringKey)
                defaultText = typedArray.getString(R.styleable.sbTextView_defaultText) ?: ""
                autoInitialize = typedArray.getBoolean(R.styleable.sbTextView_autoInitialize, true)
                reactiveUpdates = typedArray.getBoolean(R.styleable.sbTextView_reactiveUpdates, true)
                networkFallback = typedArray.getBoolean(R.styleable.sbTextView_networkFallback, true)
                showLoadingIndicator = typedArray.getBoolean(R.styleable.sbTextView_showLoading, false)
                
                // Fallback: detect key from android:text if stringKey not set
                if (stringKey.isNullOrEmpty()) {
                    // android:text is not part of the sbTextView styleable, so it is read through
                    // its own TypedArray, which is recycled separately.
                    val textAttrs = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
                    try {
                        stringKey = detectStringKey(textAttrs.getString(0))
                    } finally {
                        textAttrs.recycle()
                    }
                }

                // If we have a stringKey, load it
                stringKey?.let { key ->
                    if (key.isNotEmpty()) {
                        // Use defaultText if provided, otherwise use current text
                        if (defaultText.isEmpty() && !text.isNullOrEmpty()) {
                            defaultText = text.toString()
                        }
                        
                        // Set tag for Solrinia identification
                        tag = key
                        
                        // Load the string
                        loadStringReactive()
                    }
                }
            } finally {
                typedArray.recycle()
            }
        } else {
            // No XML attributes, check current text
            val currentText = text?.toString()
            if (!currentText.isNullOrEmpty()) {
                val detectedKey = detectStringKey(currentText)
                if (detectedKey != null) {
                    stringKey = detectedKey
                    defaultText = currentText
                    tag = detectedKey
                    loadStringReactive()
                }
            }
        }
        constructed = true
    }

    /**
     * Load string - reactively or once, depending on reactiveUpdates
     */
    private fun loadString() {
        if (reactiveUpdates) {
            loadStringReactive()
        } else {
            loadStringSingle()
        }
    }
    
    /**
     * Reactive string loading - observes the string within the view's lifecycle,
     * falls back to a single load
     */
    private fun loadStringReactive() {
        val key = stringKey ?: return
        // A null language is resolved to the device locale each time a load starts, not once when
        // it is set.
        val lang = stringLanguage ?: StringProvider.deviceLocale()
        
        // Cancel any existing job
        currentJob?.cancel()
        
        // Show loading only if there is no text yet
        if (showLoadingIndicator && text.isNullOrEmpty()) {
            setText("⏳ Loading...")
        }
        
        // Observe updates within the view's lifecycle
        if (reactiveUpdates && StringProvider.isInitialized()) {
            val lifecycleOwner = ViewTreeLifecycleOwner.get(this)
            if (lifecycleOwner != null) {
                // lifecycleScope is cancelled when the owner is destroyed, not when the view is
                // detached. onDetachedFromWindow cancels currentJob for that case.
                currentJob = lifecycleOwner.lifecycleScope.launch { SbFlowTextBinder(this@sbTextView, key, lang).bind() }
                return
            }
        }
        
        // Fallback for non-reactive, non-initialized or no lifecycle owner case
        loadStringSingle()
    }
    
    
    /**
     * Single Load - For non-reactive mode and as fallback
     */
    private fun loadStringSingle() {
        val key = stringKey ?: return
        val lang = stringLanguage ?: StringProvider.deviceLocale()
        
        // This runs on the view's own scope, whose loads onDetachedFromWindow cancels and
        // onAttachedToWindow starts again.
        currentJob = scope.launch { SbTextLoader(this@sbTextView, key, lang).load() }
    }
    
    /**
     * Detect String Key from text
     */
    private fun detectStringKey(text: String?): String? {
        if ( text.isNullOrEmpty()) return null
        
        // Check @sb/ pattern first
        val solriniaMatch = solriniaKeyPattern.find(text)
        // The @sb/ form is checked first and used unchanged: "@sb/app.title" gives "app.title".
        // find matches anywhere in the text, not only at the start.
        if (solriniaMatch != null) {
            return solriniaMatch.groupValues[1]
        }

        // Check standard android pattern
        val androidMatch = stringKeyPattern.find(text)
        if (androidMatch != null) {
            // Underscores become dots: "@string/app_title" gives "app.title". A key that really
            // contains underscores can only be written with the @sb/ form.
            return androidMatch.groupValues[1].replace('_', '.')
        }
        
        return null
    }

    /**
     * Set string key programmatically
     */
    fun setStringKey(
        key: String,
        language: String? = null,
        defaultText: String = "",
        showLoadingIndicator: Boolean = false
    ) {
        this.stringKey = key
        this.stringLanguage = language
        this.defaultText = defaultText
        this.showLoadingIndicator = showLoadingIndicator

        // Set tag for identification
        tag = key

        // Show default text immediately
        if (defaultText.isNotEmpty()) {
            // stringKey was set above, so this call to the overridden setText does not try to
            // detect a key again.
            text = defaultText
        }

        loadString()
    }

    /**
     * Set string key using the view's language, or the current locale if none is set
     */
    fun setKey(key: String, defaultText: String = "") {
        // Like the load paths, this falls back to the current locale when no language is set.
        val language = stringLanguage ?: StringProvider.deviceLocale()
        setStringKey(key, language, defaultText)
    }

    /**
     * Reload current string
     * If forceNetwork is true, also launches a network refresh
     */
    fun reload(showLoadingIndicator: Boolean = false, forceNetwork: Boolean = false) {
        // This overwrites the stored flag, so later loads also use it.
        this.showLoadingIndicator = showLoadingIndicator
        
        if (forceNetwork) {
            // The refresh is not awaited and runs alongside the load below.
            scope.launch { SbRefreshTask(this@sbTextView).refresh() }
        }
        
        loadStringReactive()
    }

    /**
     * Change language
     */
    fun setLanguage(language: String) {
        if (stringLanguage != language) {
            stringLanguage = language
            if (stringKey != null) {
                loadStringReactive()
            }
        }
    }

    /**
     * Enable/disable reactive updates
     */
    fun setReactiveUpdates(enabled: Boolean) {
        if (reactiveUpdates != enabled) {
            reactiveUpdates = enabled
            if (stringKey != null) {
                loadStringReactive()
            }
        }
    }

    /**
     * Batch update multiple properties
     */
    fun configure(
        key: String? = null,
        language: String? = null,
        defaultText: String? = null,
        autoInitialize: Boolean? = null,
        reactiveUpdates: Boolean? = null,
        networkFallback: Boolean? = null,
        showLoading: Boolean? = null
    ) {
        var needsReload = false

        key?.let { 
            if (stringKey != it) {
                stringKey = it
                tag = it
                needsReload = true
            }
        }
        language?.let { 
            if (stringLanguage != it) {
                stringLanguage = it
                needsReload = true
            }
        }
        defaultText?.let { this.defaultText = it }
        autoInitialize?.let { this.autoInitialize = it }
        // Unlike setReactiveUpdates, changing this alone does not trigger a reload. It takes
        // effect on the next load.
        reactiveUpdates?.let { this.reactiveUpdates = it }
        networkFallback?.let { this.networkFallback = it }
        showLoading?.let { showLoadingIndicator = it }

        // Only a changed key or language reloads. defaultText and loading changes apply on the
        // next load.
        if (needsReload && stringKey != null) {
            loadStringReactive()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view inflated before it had a lifecycle owner, or detached since, loads its string again
        // now that one can be found.
        if (stringKey != null) loadStringReactive()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cleanup; the scope itself stays usable for when the view is attached again
        currentJob?.cancel()
        scope.coroutineContext[Job]?.cancelChildren()
    }

    // Override setText to detect string keys in the new text
    override fun setText(text: CharSequence?, type: BufferType?) {
        // Only detect if stringKey is not already set
        if (constructed && !text.isNullOrEmpty() && stringKey == null) {
            val detectedKey = detectStringKey(text.toString())
            if (detectedKey != null) {
                stringKey = detectedKey
                defaultText = text.toString()
                // The detected key also becomes the view's tag, which applyToAll reads back as the
                // key.
                tag = stringKey
                loadStringReactive()
                // Returning here skips super.setText, so the raw "@string/..." or "@sb/..." text
                // is never displayed. The raw text is kept as defaultText instead.
                return
            }
        }

        super.setText(text, type)
    }

    companion object {
        /**
         * Helper to apply to all sbTextViews in a view tree
         */
        fun applyToAll(rootView: View) {
            fun applyToTextViews(view: View) {
                when (view) {
                    is sbTextView -> {
                        // Use the tag as key, the current text as default
                        val key = view.tag?.toString() ?: ""
                        if (key.isNotEmpty()) {
                            // Passing a null language resets stringLanguage, so the device locale
                            // is used. The current text, which may be a previously loaded value,
                            // becomes the new default.
                            view.setStringKey(key, null, view.text.toString(), false)
                        } else {
                            // With no key set, this only updates showLoadingIndicator, because
                            // loadStringReactive returns early.
                            view.reload(false, false)
                        }
                    }
                }
                // The recursion goes as deep as the view tree.
                if (view is ViewGroup) {
                    for (i in 0 until view.childCount) {
                        applyToTextViews(view.getChildAt(i))
                    }
                }
            }

            applyToTextViews(rootView)
        }
    }
}
