/*
 * Binds a TextView to the provider's string flow for one key and locale, calling a new
 * TextViewKeyUpdaterAlt as a function with each emitted value. collectLatest drops unfinished work
 * for a value once a newer one arrives. Errors other than cancellation are logged and set the
 * fallback.
 */
package app.text.binding

import android.util.Log
import android.widget.TextView
import app.sync.formatError
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest

class PlainFlowTextBinder(
        private val view: TextView,
        private val key: String,
        private val locale: String,
        private val fallback: String
) {
    suspend fun bind() {
        try {
            StringProvider.getFlow(key, locale).collectLatest { value ->
                TextViewKeyUpdaterAlt(view, key, locale, fallback)(value)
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
