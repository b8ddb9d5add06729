package app.binding

import android.util.Log
import android.widget.TextView
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException

/**
 * BindingAdapter for loading localized text into TextView.
 */
class TextBindingLoader(
    private val view: TextView,
    private val key: String,
    private val locale: String,
    private val defaultValue: String
) {
    /**
     * Load and set text from StringProvider
     */
    suspend fun load() {
        try {
            val value = StringProvider.get(key, locale, true)
            // Values starting with "??" count as unresolved, like empty ones; the non-empty
            // defaultValue wins over them.
            view.text = if (value.isNotEmpty() && !value.startsWith("??")) {
                value
            } else if (defaultValue.isNotEmpty()) {
                defaultValue
            } else {
                // With no usable default, the raw value is shown rather than blank text.
                value
            }
        } catch (e: CancellationException) {
            // A cancelled load leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "BindingAdapter error loading key $key: ${e.message}", e)
            // Any lookup failure shows defaultValue, even when it is empty.
            view.text = defaultValue
        }
    }
}
