/*
 * Loads one string for an sbTextView in a single call and picks what to show. A usable value
 * (non-empty and not starting with "??") is shown; otherwise the view's defaultText; and if that
 * is empty, the raw value. Errors other than cancellation are logged and show defaultText or an
 * error marker.
 */
package app.text.binding

import android.util.Log
import app.sync.formatError
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.views.sbTextView
import kotlinx.coroutines.CancellationException

class SbTextLoader(private val view: sbTextView, private val key: String, private val locale: String) {
    suspend fun load() {
        try {
            // The view's networkFallback flag is passed to the provider as its third argument.
            val value = StringProvider.get(key, locale, view.networkFallback)
            val displayedValue =
                    if (value.isNotEmpty() && !value.startsWith("??")) {
                        value
                    } else if (view.defaultText.isNotEmpty()) {
                        view.defaultText
                    } else {
                        // For example, "??" with defaultText "Hi" shows "Hi", and with an empty
                        // defaultText shows "??".
                        value
                    }
            view.text = displayedValue
        } catch (e: CancellationException) {
            // A load cancelled by a newer one or by detaching leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e(
                    "SolriniaSDK",
                    formatError("Error loading string for key $key: ", e),
                    e
            )
            view.text = if (view.defaultText.isNotEmpty()) view.defaultText else "❌ Error"
        }
    }
}
