/*
 * Applies the same rule as TextViewKeyUpdater to each streamed value. A value that is not empty
 * and doesn't start with "??" is shown at once; otherwise a fresh fetch, the default, then the raw
 * value is used.
 */
package app.text.binding

import android.widget.TextView

import com.solrinia.sdk.StringProvider

class TextViewKeyUpdaterAlt(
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
                // If both the fetch and the default are unusable, the emitted value itself is
                // displayed.
                defaultValue.isNotEmpty() -> defaultValue
                else -> value
            }
            textView.text = displayValue
        }
    }
}
