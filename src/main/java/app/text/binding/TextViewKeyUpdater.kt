/*
 * Handles each value from a key's text stream. A usable value goes straight to the TextView;
 * otherwise the key is fetched again, and the fetched value, the default or the emitted value is
 * shown, in that order.
 */
package app.text.binding

import android.widget.TextView

import com.solrinia.sdk.StringProvider

class TextViewKeyUpdater(
    private val textView: TextView,
    private val key: String,
    private val locale: String,
    private val defaultValue: String
) : suspend (String) -> Unit {
    override suspend fun invoke(value: String) {
        if (value.isNotEmpty() && !value.startsWith("??")) {
            textView.text = value
        } else {
            // Fetch directly from SDK
            val fetchedValue = StringProvider.get(key, locale, true)
            val displayValue = when {
                fetchedValue.isNotEmpty() && !fetchedValue.startsWith("??") -> fetchedValue
                // With an empty default, the emitted empty or "??" value is shown unchanged.
                defaultValue.isNotEmpty() -> defaultValue
                else -> value
            }
            textView.text = displayValue
        }
    }
}
