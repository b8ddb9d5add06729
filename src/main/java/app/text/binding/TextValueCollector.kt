/*
 * Chooses the text for a TextView from one flow value. A usable value (non-empty and not starting
 * with "??") is shown at once. Any other value, including an empty one, triggers a provider fetch
 * with network fallback. A usable fetched value wins, then a non-empty fallback.
 */
package app.text.binding

import android.widget.TextView
import com.solrinia.sdk.StringProvider

class TextValueCollector(
        private val view: TextView,
        private val key: String,
        private val locale: String,
        private val fallback: String
) {
    suspend fun collect(value: String) {
        val displayText =
                if (value.isNotEmpty() && !value.startsWith("??")) {
                    value
                } else {
                    val fetchedValue = StringProvider.get(key, locale, true)
                    if (fetchedValue.isNotEmpty() && !fetchedValue.startsWith("??")) {
                        fetchedValue
                    } else if (fallback.isNotEmpty()) {
                        fallback
                    } else {
                        // Keeps the collected value when neither the fetch nor the fallback helps
                        value
                    }
                }
        view.text = displayText
    }
}
