/*
 * Binds an sbTextView to the provider's string flow, giving each value to a new
 * SbTextValueCollector, which may fetch again when the value starts with "??". collectLatest
 * cancels that work when a newer value arrives. Other failures are logged and show the view's
 * defaultText, or an error marker when defaultText is empty.
 */
package app.text.binding

import android.util.Log
import app.sync.formatError
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.views.sbTextView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest

class SbFlowTextBinder(
        private val view: sbTextView,
        private val key: String,
        private val locale: String
) {
    suspend fun bind() {
        try {
            StringProvider.getFlow(key, locale).collectLatest { value ->
                val collector = SbTextValueCollector(view, key, locale)
                collector.collect(value)
            }
        } catch (e: CancellationException) {
            // A load cancelled by a newer one or by detaching leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e(
                    "SolriniaSDK",
                    formatError("Error loading reactive string for key $key: ", e),
                    e
            )
            view.text = if (view.defaultText.isNotEmpty()) view.defaultText else "❌ Error"
        }
    }
}
