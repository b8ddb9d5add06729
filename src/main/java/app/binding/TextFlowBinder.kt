package app.binding

import android.util.Log
import android.widget.TextView
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest

/**
 * BindingAdapter with reactive text updates via direct flow collection.
 */
class TextFlowBinder(
    private val view: TextView,
    private val key: String,
    private val locale: String,
    private val defaultValue: String
) {
    /**
     * Bind view to reactive text updates
     */
    suspend fun bind() {
        try {
            val flow = StringProvider.getFlow(key, locale)
            // collectLatest drops an unfinished fallback lookup when a newer value arrives, so an
            // old result cannot overwrite a newer one.
            flow.collectLatest { value ->
                view.text = if (value.isNotEmpty() && !value.startsWith("??")) {
                    value
                } else {
                    // Fallback to direct get if flow returns an empty or unresolved value
                    val fallback = StringProvider.get(key, locale, true)
                    if (fallback.isNotEmpty() && !fallback.startsWith("??")) {
                        fallback
                    } else if (defaultValue.isNotEmpty()) {
                        defaultValue
                    } else {
                        // The flow value is shown as-is only when both the lookup and the default
                        // are unusable.
                        value
                    }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled binding, as when its screen closes, leaves the text alone
            throw e
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "BindingAdapter error loading key $key: ${e.message}", e)
            // Any failure to get or collect the flow leaves defaultValue shown.
            view.text = defaultValue
        }
    }
}
