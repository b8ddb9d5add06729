/*
 * Loads the text for one key and locale once and puts it in a TextView. It prefers the fetched
 * value, then the non-empty default. If the fetch throws, the default is shown.
 */
package app.text.binding

import android.util.Log
import android.widget.TextView

import com.solrinia.sdk.StringProvider

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class KeyTextLoader(
    private val textView: TextView,
    private val key: String,
    private val locale: String,
    private val defaultValue: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val value = StringProvider.get(key, locale, true)
            // A value that is empty or starts with "??" counts as missing. For example, "??x" with
            // default "X" shows "X", while "??x" with an empty default is shown as is.
            val displayValue = if (value.isNotEmpty() && !value.startsWith("??")) {
                value
            } else if (defaultValue.isNotEmpty()) {
                defaultValue
            } else {
                value
            }
            textView.text = displayValue
        } catch (e: CancellationException) {
            // A cancelled load leaves the text alone
            throw e
        } catch (e: Exception) {
            // The default is shown here even when it is empty, which clears the view.
            Log.e("SolriniaSDK", "Error loading key $key: ${e.message}", e)
            textView.text = defaultValue
        }
    }
}
