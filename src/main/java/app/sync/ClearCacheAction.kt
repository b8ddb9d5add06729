/*
 * Suspend action that clears the stored strings through the provider database's string DAO, then
 * logs.
 */
package app.sync

import android.util.Log
import com.solrinia.sdk.StringProvider

class ClearCacheAction {
    suspend operator fun invoke() {
        val database = StringProvider.database
        // If the database or DAO is null, clearing is skipped but the log still runs.
        database?.stringDao()?.clearAllStrings()
        Log.d("SolriniaSDK", "Database cache cleared")
    }
}
