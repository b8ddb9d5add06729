/*
 * Runs one WorkManager job that refreshes the locally cached strings for a single language, chosen
 * by the "languageCode" input, either incrementally ("delta") or by replacing the whole catalog
 * ("full"). doWork first refreshes the known-language list, then fetches through the shared
 * StringProvider network client and passes the ApiResult to completeSync. On success completeSync
 * writes the data through StringDao, records the sync time and ETag in SharedPreferences and
 * clears the in-memory cache for that language. Failures share one per-language counter,
 * "retry_count_<lang>", in the same preferences. Both the catch block in doWork and scheduleRetry
 * increment it, and saveSyncMetadata clears it, so retries are capped across all failure paths.
 */
package com.solrinia.sdk.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.preferences.PreferencesProvider
import app.sync.SolriniaAutoInit
import catalog.CatalogLoader
import catalog.DeltaFetch
import com.solrinia.sdk.StringProvider
import com.solrinia.sdk.database.CachedString
import com.solrinia.sdk.database.StringDao
import com.solrinia.sdk.database.SolriniaDatabase
import com.solrinia.sdk.models.ApiResult
import com.solrinia.sdk.models.DeltaOperation
import com.solrinia.sdk.models.StringDelta
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Background worker for delta synchronization using Android WorkManager
 * Handles all background sync logic with retry capabilities
 */
class DeltaSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Each worker instance gets its own DAO and preference handles; "solrinia_prefs" holds
     * last_sync_, etag_ and retry_count_ keys, each suffixed with the language code, so languages
     * never share sync state.
     */
    private val stringDao: StringDao = SolriniaDatabase.getInstance(context).stringDao()
    private val preferences: SharedPreferences = context.getSharedPreferences("solrinia_prefs", Context.MODE_PRIVATE)
    private val appPreferences = PreferencesProvider.getInstance(context)

    override suspend fun doWork(): Result {
        // Inputs are read from the WorkRequest's Data; a missing syncType defaults to "delta", but
        // a missing languageCode fails at once because every preference key and DAO call needs it.
        val languageCode = inputData.getString("languageCode")
        val etag = inputData.getString("etag")
        val syncType = inputData.getString("syncType") ?: "delta"

        if (languageCode == null) {
            Log.e("SolriniaSDK", "DeltaSyncWorker: languageCode is required")
            return Result.failure(workDataOf("error" to "Missing languageCode"))
        }

        Log.d("SolriniaSDK", "DeltaSyncWorker started - Language: $languageCode, Type: $syncType, ETag: $etag")
        // The worker may run in a process where nothing else started the SDK
        SolriniaAutoInit.autoInitialize(applicationContext)

        // Any exception from the language check, the fetch, or the DAO writes lands in the catch
        // below; error results that come back as ApiResult values go to scheduleRetry instead.
        return try {
            // 1. Check for deleted languages before sync
            checkDeletedLanguages()

            // 2. Perform the appropriate sync based on request
            when (syncType) {
                "delta" -> runDeltaSync(languageCode)
                "full" -> runFullSync(languageCode)
                else -> {
                    Log.e("SolriniaSDK", "Unknown sync type: $syncType")
                    Result.failure(workDataOf("error" to "Unknown sync type: $syncType"))
                }
            }
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "DeltaSyncWorker failed: ${e.message}", e)
            Log.e("SolriniaSDK", "Sync failed for $languageCode: ${e.message}", e)

            // Count the failed attempt and let WorkManager retry
            val retryCount = preferences.getInt("retry_count_$languageCode", 0)
            // This uses the same counter as scheduleRetry, so failures from both paths add up
            // toward the same limit.
            val nextRetryCount = retryCount + 1

            preferences.edit().putInt("retry_count_$languageCode", nextRetryCount).apply()

            // The count is checked before the increment: stored counts 0, 1 and 2 return retry,
            // and the fourth failure (stored 3) returns failure and removes the key, so the next
            // enqueued job starts again from zero.
            if (retryCount < 3) { // Max 3 retries
                Log.d("SolriniaSDK", "Will retry sync for $languageCode (attempt ${nextRetryCount}/3)")
                Result.retry()
            } else {
                Log.e("SolriniaSDK", "Max retry attempts exceeded for $languageCode")
                preferences.edit().remove("retry_count_$languageCode").apply() // Reset retry count
                Result.failure(workDataOf(
                    "error" to e.message,
                    "retryCount" to retryCount
                ))
            }
        }
    }

    /**
     * Check for languages that have been deleted on the backend
     */
    private suspend fun checkDeletedLanguages() {
        try {
            Log.d("SolriniaSDK", "Checking for deleted languages...")

            // If networkClient is null, the !! throws, and the catch at the end of this method
            // logs it, so a missing client never stops the sync itself.
            val response = StringProvider.networkClient!!.api.getLanguages(true)
            val languages = response.body()?.data
            // On a failed call or a missing body the known-language set is left untouched.
            if (!response.isSuccessful || languages == null) {
                Log.w("SolriniaSDK", "Languages API call failed with code: ${response.code()}")
                return
            }
            // Only language codes are compared; both preference calls receive the same set,
            // reportDeletedLanguages first.
            val current = languages.map { it.code }.toSet()
            appPreferences.reportDeletedLanguages(current)
            appPreferences.updateKnownLanguages(current)
        } catch (e: Exception) {
            Log.e("SolriniaSDK", "Error checking for deleted languages: ${e.message}", e)
        }
    }

    /**
     * Perform delta sync (incremental updates)
     */
    private suspend fun runDeltaSync(languageCode: String): Result {
        Log.d("SolriniaSDK", "Performing delta sync for language: $languageCode")

        // A missing client counts as a failed attempt and goes through the same backoff and limit
        // as a server error.
        val client = StringProvider.networkClient ?: return scheduleRetry(languageCode, "No network client")
        // This value is the device time saved by the last successful sync; 0 means no sync yet, so
        // the first delta run asks for everything since epoch zero.
        val since = preferences.getLong("last_sync_$languageCode", 0L)
        // The fetch is capped at 1000 changes per run; the returned updates are converted to
        // StringDelta before being applied.
        return completeSync(languageCode, DeltaFetch(client, languageCode, since, limit = 1000)()) { updates ->
            applyDeltaChanges(updates.map { it.toStringDelta() })
        }
    }

    /**
     * Perform full catalog sync (complete refresh)
     */
    private suspend fun runFullSync(languageCode: String): Result {
        Log.d("SolriniaSDK", "Performing full sync for language: $languageCode")

        val client = StringProvider.networkClient ?: return scheduleRetry(languageCode, "No network client")
        // coroutineScope lets the loader start child coroutines and does not return until all of
        // them finish, so the catalog is complete before completeSync sees it.
        return completeSync(languageCode, coroutineScope { CatalogLoader(this, languageCode, client, null).load() }) { catalog ->
            replaceCatalog(languageCode, catalog.strings)
        }
    }

    /**
     * Applies fetched data and records the sync; a server or network error schedules a retry
     */
    private suspend fun <T> completeSync(languageCode: String, result: ApiResult<T>, apply: suspend (T) -> Unit): Result {
        // If apply throws, saveSyncMetadata is not reached, so last_sync stays unchanged and the
        // next run requests the same window again; the exception goes to doWork's catch.
        return when (result) {
            is ApiResult.Success -> {
                // The write comes first, then metadata, then the cache is cleared, so later reads
                // reload from the updated database.
                apply(result.data)
                saveSyncMetadata(languageCode, result.etag)
                StringProvider.clearLanguageCache(languageCode)
                Result.success()
            }
            is ApiResult.NotModified -> {
                // Nothing changed on the server, so only the timestamp and ETag are refreshed and
                // the in-memory cache is kept.
                saveSyncMetadata(languageCode, result.etag)
                Result.success()
            }
            is ApiResult.Error -> scheduleRetry(languageCode, "${result.code}: ${result.message}")
            is ApiResult.NetworkError -> scheduleRetry(languageCode, "${result.exception.message}")
        }
    }

    /**
     * Apply delta changes to local cache using efficient batch operations
     */
    private suspend fun applyDeltaChanges(deltas: List<StringDelta>) {
        // Changes are sorted into three lists and written in a single applyDelta call at the end,
        // instead of one DAO write per delta.
        val insertions = mutableListOf<CachedString>()
        val updates = mutableListOf<CachedString>()
        val deletions = mutableListOf<Pair<String, String>>()

        deltas.forEach { delta ->
            // Convert timestamp to Long milliseconds, falling back to the current time
            val timestampMillis = try {
                // ISO 8601 timestamp (e.g. 2024-09-26T07:05:13.578, optionally with Z)
                val cleanTimestamp = delta.timestamp
                    .replace("Z", "")           // Remove timezone indicator
                    .replace("T", " ")          // Replace T with space
                    .replace("-", "/")          // Replace dashes with slashes for SimpleDateFormat

                // "2024-09-26T07:05:13.578Z" becomes "2024/09/26 07:05:13.578" and is read as UTC;
                // a timestamp without the .SSS part does not match this pattern, so parse throws
                // and the current time is used.
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                dateFormat.parse(cleanTimestamp)?.time
            } catch (e: Exception) {
                Log.e("SolriniaSDK", "Failed to parse timestamp: ${delta.timestamp} - ${e.message}")
                null
            } ?: System.currentTimeMillis()

            val lang = delta.lang
            val key = delta.key

            when (delta.operation) {
                DeltaOperation.INSERT -> {
                    // An INSERT with a null value is skipped without a log entry.
                    delta.value?.let { value ->
                        insertions.add(CachedString(
                            id = "$lang|$key",
                            lang = lang,
                            key = key,
                            value = value,
                            lastUpdated = timestampMillis,
                            isDirty = false
                        ))
                        Log.d("SolriniaSDK", "Delta INSERT: $key = $value")
                    }
                }

                DeltaOperation.UPDATE -> {
                    delta.value?.let { value ->
                        // For updates, we need to check if record exists
                        val existing = stringDao.getCachedString(lang, key)
                        // Each UPDATE costs one DAO lookup; the existing row is copied so that its
                        // other fields are kept while value, time and dirty flag are replaced.
                        if (existing != null) {
                            updates.add(existing.copy(
                                value = value,
                                lastUpdated = timestampMillis,
                                isDirty = false
                            ))
                            Log.d("SolriniaSDK", "Delta UPDATE: $key = $value")
                        } else {
                            // If doesn't exist, treat as insert
                            insertions.add(CachedString(
                                id = "$lang|$key",
                                lang = lang,
                                key = key,
                                value = value,
                                lastUpdated = timestampMillis,
                                isDirty = false
                            ))
                            Log.d("SolriniaSDK", "Delta UPDATE->INSERT: $key = $value")
                        }
                    }
                }

                DeltaOperation.DELETE -> {
                    // Deletes need no value and are identified only by the (lang, key) pair.
                    deletions.add(Pair(lang, key))
                    Log.d("SolriniaSDK", "Delta DELETE: $key")
                }
            }
        }

        // Apply all changes at once using efficient bulk operations
        stringDao.applyDelta(insertions, updates, deletions)

        Log.d("SolriniaSDK", "Applied delta changes: ${insertions.size} insertions, ${updates.size} updates, ${deletions.size} deletions")
    }

    /**
     * Replace entire catalog for a language (full sync)
     */
    private suspend fun replaceCatalog(languageCode: String, strings: Map<String, String>) {
        // One timestamp is used for both the clear and every inserted row, so the whole replaced
        // catalog carries the same lastUpdated.
        val timestamp = System.currentTimeMillis()

        // Clear existing strings for this language using optimized method
        stringDao.clearLanguage(languageCode, timestamp)

        // Insert all new strings using bulk insert
        val cachedStrings = strings.map { (key, value) ->
            CachedString(
                id = "$languageCode|$key",
                lang = languageCode,
                key = key,
                value = value,
                lastUpdated = timestamp,
                isDirty = false
            )
        }
        // An empty catalog leaves the language cleared with no rows; clearLanguage and
        // insertStrings are separate DAO calls.
        if (cachedStrings.isNotEmpty()) {
            stringDao.insertStrings(cachedStrings)
        }

        Log.d("SolriniaSDK", "Replaced catalog for $languageCode with ${cachedStrings.size} strings")
    }

    /**
     * Save sync metadata including timestamp and ETag
     */
    private fun saveSyncMetadata(languageCode: String, etag: String?) {
        // This is the local clock, not a server time, and it becomes the "since" value of the next
        // delta sync.
        val currentTime = System.currentTimeMillis() // Epoch milliseconds

        preferences.edit().apply {
            putLong("last_sync_$languageCode", currentTime)
            // A null ETag keeps the previously stored one instead of erasing it.
            if (etag != null) {
                putString("etag_$languageCode", etag)
            }
            // Reset retry count on successful sync
            remove("retry_count_$languageCode")
            // apply() commits to memory at once and writes to disk in the background, so a later
            // read in the same process sees the new values.
            apply()
        }

        Log.d("SolriniaSDK", "Updated sync metadata for $languageCode - ETag: $etag")
    }

    /**
     * Schedule retry with exponential backoff
     */
    private suspend fun scheduleRetry(languageCode: String, error: String): Result {
        // The limit works like doWork's catch: stored counts 0, 1 and 2 retry after 1000, 2000 and
        // 4000 ms, and count 3 fails and resets the key.
        val retryCount = preferences.getInt("retry_count_$languageCode", 0)

        if (retryCount >= 3) {
            Log.e("SolriniaSDK", "Max retry attempts reached for $languageCode")
            preferences.edit().remove("retry_count_$languageCode").apply()
            return Result.failure(workDataOf(
                "error" to "Max retries exceeded: $error",
                "retryCount" to retryCount
            ))
        }

        // Calculate exponential backoff delay (2^retryCount seconds)
        val delayMillis = (2.0.pow(retryCount) * 1000L).toLong() // Convert to milliseconds

        // Retry counts 0, 1 and 2 give 1000, 2000 and 4000 ms.
        Log.w("SolriniaSDK", "Retrying sync for $languageCode in ${delayMillis}ms (attempt ${retryCount + 1}/3)")

        // Update retry count
        preferences.edit().putInt("retry_count_$languageCode", retryCount + 1).apply()

        // Return retry result with delay
        delay(delayMillis)
        // The delay runs inside the worker before it returns; WorkManager then applies its own
        // backoff policy to Result.retry() on top of it.
        return Result.retry()
    }

    companion object {
        private var pendingWorkers = 0

        private val isoFormatter = DateTimeFormatter.ISO_INSTANT
    }
}
