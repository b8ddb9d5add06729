/*
 * Binds a TextView to the provider's string flow for one key and locale, giving each emitted value
 * to a new TextValueCollector. collectLatest cancels a collector still running when a newer value
 * arrives. Cancellation is rethrown, while any other failure is logged and sets the fallback text.
 */
package app.text.binding

import android.util.Log
import android.widget.TextView
import app.sync.formatError
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest

class FlowTextBinder(
        private val view: TextView,
        private val key: String,
        private val locale: String,
        private val fallback: String
) {
    suspend fun bind() {
        try {
            StringProvider.getFlow(key, locale).collectLatest { value ->
                val collector = TextValueCollector(view, key, locale, fallback)
                collector.collect(value)
            }
        } catch (e: CancellationException) {
            // A cancelled binding, as when its screen closes, leaves the text alone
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
