/*
 * Picks the text for an sbTextView from one flow value. A usable value is shown as is. A value
 * starting with "??" triggers a provider fetch with network fallback when the view allows it, and
 * a usable fetched value wins. Otherwise defaultText is shown, and last the original value.
 */
package app.text.binding

import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.views.sbTextView

class SbTextValueCollector(
        private val view: sbTextView,
        private val key: String,
        private val locale: String
) {
    suspend fun collect(value: String) {
        val displayText =
                if (value.isNotEmpty() && !value.startsWith("??")) {
                    value
                } else if (view.networkFallback && value.startsWith("??")) {
                    val providerValue = StringProvider.get(key, locale, true)
                    if (providerValue.isNotEmpty() && !providerValue.startsWith("??")) {
                        providerValue
                    } else if (view.defaultText.isNotEmpty()) {
                        view.defaultText
                    } else {
                        value
                    }
                } else if (view.defaultText.isNotEmpty()) {
                    view.defaultText
                } else {
                    value
                }
        view.text = displayText
    }
}
