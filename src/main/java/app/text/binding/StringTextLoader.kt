/*
 * Loads one string for a plain TextView, always asking the provider with network fallback turned
 * on. A usable result (non-empty and not starting with "??") is shown; otherwise a non-empty
 * fallback; and last the raw result. Errors other than cancellation are logged and set the
 * fallback, even when it is empty.
 */
package app.text.binding

import android.util.Log
import android.widget.TextView
import app.sync.formatError
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException

class StringTextLoader(
        private val view: TextView,
        private val key: String,
        private val locale: String,
        private val fallback: String
) {
    suspend fun load() {
        try {
            val providerValue = StringProvider.get(key, locale, true)
            val displayValue =
                    if (providerValue.isNotEmpty() && !providerValue.startsWith("??")) {
                        providerValue
                    } else if (fallback.isNotEmpty()) {
                        fallback
                    } else {
                        // For example, a result of "??" with an empty fallback leaves "??" on
                        // screen.
                        providerValue
                    }
            view.text = displayValue
        } catch (e: CancellationException) {
            // A cancelled load leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e(
                    "SolriniaSDK",
                    formatError("Error loading key $key: ", e),
                    e
            )
            view.text = fallback
        }
    }
}
