/*
 * Refreshes the provider's strings from the network only when the view has a key, using the view's
 * language or else the device locale.
 */
package app.text.binding

import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.views.sbTextView

class SbRefreshTask(private val view: sbTextView) {
    suspend fun refresh() {
        view.stringKey?.let {
            val locale = view.stringLanguage ?: StringProvider.deviceLocale()
            StringProvider.refreshFromNetwork(locale)
        }
    }
}
