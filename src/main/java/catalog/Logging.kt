/*
 * Writes debug messages under the SDK's shared log tag.
 */
package catalog

import android.util.Log

internal fun logDebug(message: String) {
    Log.d("SolriniaSDK", message)
}
