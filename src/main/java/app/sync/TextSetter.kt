package app.sync

import android.util.Log
import android.widget.TextView
import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.CancellationException

/**
 * Set text on a TextView with Solrinia integration and fallback support
 * @param textView The TextView to set text on
 * @param key The translation key
 * @param locale Optional locale (null for device locale)
 * @param fallback The fallback text if translation is not available
 */
suspend fun setText(textView: TextView, key: String, locale: String?, fallback: String) {
    // A null locale means the device locale is used.
    try {
        // Try to get translation from Solrinia first
        val translation = StringProvider.get(key, locale ?: StringProvider.deviceLocale(), true)

        // Use Solrinia result if valid, otherwise use fallback
        val finalText = if (translation.isNotEmpty() && !translation.startsWith("??")) {
            // The translation is used only when it is non-empty and does not start with "??".
            // Otherwise the fallback is shown.
            translation
        } else {
            fallback
        }

        textView.text = finalText
    } catch (e: CancellationException) {
        // A cancelled call leaves the text alone
        throw e
    } catch (e: Exception) {
        Log.e("SolriniaSDK", "Error setting Solrinia text: ${e.message}", e)
        // If the lookup throws, the fallback text is still shown.
        textView.text = fallback
    }
}
