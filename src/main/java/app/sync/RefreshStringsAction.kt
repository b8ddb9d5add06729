package app.sync

import androidx.appcompat.app.AppCompatActivity
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.views.sbTextView
import kotlinx.coroutines.CancellationException

class RefreshStringsAction(
    private val activity: AppCompatActivity,
    private val callback: ((Boolean) -> Unit)?
) {
    suspend operator fun invoke() {
        try {
            val currentLocale = StringProvider.deviceLocale()
            // The result only changes the log and the callback value; views are refreshed either
            // way.
            val success = StringProvider.refreshFromNetwork(currentLocale)

            // Update UI with new strings
            if (success) {
                // Only views under the activity's content root are updated.
                sbTextView.applyToAll(activity.findViewById<android.view.View>(android.R.id.content)!!)
            } else {
                // Log warning but don't crash - app continues with cached strings
                android.util.Log.w("SolriniaSDK", "Network refresh failed, using cached strings")
                // Still apply cached strings to UI
                sbTextView.applyToAll(activity.findViewById<android.view.View>(android.R.id.content)!!)
            }

            // Show user feedback
            callback?.invoke(success)

        } catch (e: CancellationException) {
            // A cancelled refresh, as when the activity closes, calls no callback
            throw e
        } catch (e: Exception) {
            // Exceptions from the refresh or from applying views are reported to the callback as
            // false.
            android.util.Log.e("SolriniaSDK", formatError("Error refreshing Solrinia: ", e), e)
            callback?.invoke(false)
        }
    }
}
