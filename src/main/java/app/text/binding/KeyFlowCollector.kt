/*
 * Binds a TextView to a live stream of text for one key and locale. Each value the stream emits
 * goes to TextViewKeyUpdater. Any failure other than cancellation is logged, and the default is
 * shown.
 */
package app.text.binding

import android.util.Log
import android.widget.TextView

import com.solrinia.sdk.StringProvider

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class KeyFlowCollector(
    private val textView: TextView,
    private val key: String,
    private val locale: String,
    private val defaultValue: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // With collectLatest, an update still running is cancelled when a newer value arrives,
            // so only the latest value reaches the view.
            StringProvider.getFlow(key, locale).collectLatest(
                TextViewKeyUpdater(textView, key, locale, defaultValue)
            )
        } catch (e: CancellationException) {
            // A cancelled binding, as when its screen closes, leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Error loading key $key: ${e.message}", e)
            textView.text = defaultValue
        }
    }
}
