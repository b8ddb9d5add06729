package com.solrinia.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.solrinia.sdk.R
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.launch

public object SolriniaViewProcessor {
    
    /**
     * Set once by install and never reset. It gates nothing else.
     */
    private var isInstalled = false

    private fun applySolriniaText(
        view: TextView,
        key: String,
        language: String?,
        defaultText: String,
        reactive: Boolean
    ) {
        val lang = language ?: StringProvider.deviceLocale()
        // Same choice as TextView.solrinia: a Flow only once StringProvider is initialized,
        // otherwise a single lookup.
        if (reactive && StringProvider.isInitialized()) {
            view.post {
                ViewTreeLifecycleOwner.get(view)?.lifecycleScope?.launch {
                    StringProvider.getStringFlow(key, lang, defaultText).collect { view.text = it }
                }
            }
        } else {
            view.post {
                ViewTreeLifecycleOwner.get(view)?.lifecycleScope?.launch {
                    view.text = StringProvider.getString(key, lang, defaultText)
                }
            }
        }
    }
    /**
     * Mark the view processor as installed
     */
    public fun install(context: Context) {
        if (isInstalled) return
        isInstalled = true
    }
    
    /**
     * Process a view for Solrinia attributes
     */
    public fun processView(view: View, attrs: AttributeSet?, context: Context) {
        // Only TextViews with inflation attributes can carry the Solrinia attributes.
        if (view !is TextView) return
        if (attrs == null) return
        
        // Recycling in finally also covers the early return when the key is missing.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SolriniaTextView)
        try {
            // Get key first
            val key = typedArray.getString(R.styleable.SolriniaTextView_solrinia)
            if (key.isNullOrEmpty()) return
            
            // Get other attributes
            val language = typedArray.getString(R.styleable.SolriniaTextView_solriniaLang)
            // Fallback order is the solriniaDefault attribute, then the text set by the layout,
            // then empty.
            val defaultText = typedArray.getString(R.styleable.SolriniaTextView_solriniaDefault)
                ?: view.text?.toString() ?: ""
            // Reactive unless the layout sets solriniaReactive to false.
            val reactive = typedArray.getBoolean(R.styleable.SolriniaTextView_solriniaReactive, true)
            
            applySolriniaText(view, key, language, defaultText, reactive)
        } finally {
            typedArray.recycle()
        }
    }
    
    /**
     * Layout inflater factory for intercepting view creation
     */
    public class Factory(
        private val delegate: LayoutInflater.Factory2?
    ) : LayoutInflater.Factory2 {
        
        /**
         * Tries the delegate first, then the three-argument overload. Any non-null result is
         * processed with the same attrs.
         */
        override fun onCreateView(
            parent: View?,
            name: String,
            context: Context,
            attrs: AttributeSet
        ): View? {
            val view = delegate?.onCreateView(parent, name, context, attrs)
                ?: onCreateView(name, context, attrs)
            
            // Process the view if it was created
            if (view != null) {
                processView(view, attrs, context)
            }
            
            return view
        }
        
        override fun onCreateView(
            name: String,
            context: Context,
            attrs: AttributeSet
        ): View? {
            // Without a delegate the view is created here; a class outside android.widget that needs
            // another prefix is left to the inflater.
            return delegate?.onCreateView(name, context, attrs)
                ?: runCatching { LayoutInflater.from(context).createView(name, if ('.' in name) null else "android.widget.", attrs) }.getOrNull()
        }
    }
}
