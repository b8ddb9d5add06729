/*
 * Stores feature flags in a private SharedPreferences file and reports whether features are on,
 * with the V2 switch settled by a deterministic percentage rollout. Every flag lives under a
 * prefixed key, while an unprefixed device ID is created once and reused to place the device in a
 * stable bucket from 0 to 99. Reads go through two private getters that fall back to defaults when
 * a key is absent. Writes come from the setters, the debugging helpers or a remote config map
 * applied in one batch. getConfigSummary gathers the resolved values and raw flags into one
 * snapshot.
 */
package com.solrinia.sdk.migration

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import flags.FeatureFlagSummary
import java.security.MessageDigest

class FeatureFlagManager(private val context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    
    /**
     * Resolved on first use, which reads the stored ID or creates and persists one, so later reads
     * in this instance skip preferences.
     */
    private val deviceId: String by lazy { getOrCreateDeviceId() }
    
    companion object {
        private const val PREFS_NAME = "solrinia_feature_flags"
        private const val DEVICE_ID_KEY = "device_id"
        /**
         * Prepended to every flag name when stored, so flags can be told apart from the device ID
         * key when clearing or listing them.
         */
        private const val FLAG_PREFIX = "flag_"
        
        // Core flags
        const val FLAG_V2_ENABLED = "v2_enabled"
        const val FLAG_V2_ROLLOUT_PERCENTAGE = "v2_rollout_percentage"
        const val FLAG_FALLBACK_ENABLED = "fallback_enabled"
        const val FLAG_MIGRATION_AUTO_ENABLED = "migration_auto_enabled"
        const val FLAG_PERFORMANCE_LOGGING = "performance_logging_enabled"
        const val FLAG_DEBUG_MODE = "debug_mode_enabled"
        
        // Default values
        private const val DEFAULT_V2_ENABLED = false
        private const val DEFAULT_V2_ROLLOUT_PERCENTAGE = 0
        private const val DEFAULT_FALLBACK_ENABLED = true
        private const val DEFAULT_MIGRATION_AUTO_ENABLED = true
        private const val DEFAULT_PERFORMANCE_LOGGING = false
        private const val DEFAULT_DEBUG_MODE = false
    }
    
    // ========== Core Flag Methods ==========
    
    // Returns null when the flag is not set and no default is given
    private fun getBooleanFlag(flagName: String, defaultValue: Boolean?): Boolean? {
        val key = FLAG_PREFIX + flagName
        // A stored value always wins; the null default lets isV2Enabled and remote updates tell an
        // unset flag apart from a stored false.
        return if (prefs.contains(key)) {
            prefs.getBoolean(key, defaultValue ?: false)
        } else {
            defaultValue
        }
    }
    
    private fun getIntFlag(flagName: String, defaultValue: Int): Int {
        val key = FLAG_PREFIX + flagName
        return if (prefs.contains(key)) {
            prefs.getInt(key, defaultValue)
        } else {
            defaultValue
        }
    }
    
    // ========== Device Identification ==========
    
    fun getOrCreateDeviceId(): String {
        // Reusing the stored ID keeps the bucket, and so the rollout decision, the same across
        // launches.
        val existingId = prefs.getString(DEVICE_ID_KEY, null)
        if (existingId != null) return existingId
        
        val newId = generateDeviceId()
        prefs.edit().putString(DEVICE_ID_KEY, newId).apply()
        return newId
    }
    
    private fun generateDeviceId(): String {
        val packageName = context.packageName
        // Whole days since the Unix epoch; together with the package name and a random number from
        // 0 to 999999 it forms the hash input.
        val day = System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        val random = (Math.random() * 1000000).toInt()
        
        // Keeps the first 16 hex characters, which are 64 bits of the SHA-256 digest.
        return hashString("$packageName-$day-$random").take(16)
    }
    
    // ========== Rollout Logic ==========
    
    private fun getUserBucket(): Int {
        // The first four hex digits give 0 to 65535, which is reduced to 0 to 99; for example, a
        // hash starting with 00ff gives 255 % 100 = 55.
        val hash = hashString(deviceId).take(4)
        return Integer.parseInt(hash, 16) % 100
    }
    
    private fun hashString(input: String): String {
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
    
    // ========== Flag Checks ==========
    
    fun isV2Enabled(): Boolean {
        // An explicit override takes precedence over the rollout percentage
        val explicitFlag = getBooleanFlag(FLAG_V2_ENABLED, null)
        if (explicitFlag != null) return explicitFlag
        
        val rolloutPercentage = getIntFlag(FLAG_V2_ROLLOUT_PERCENTAGE, DEFAULT_V2_ROLLOUT_PERCENTAGE)
        // Out-of-range stored values are settled here, since setIntFlag and remote config do not
        // clamp: -5 means off and 150 means on.
        if (rolloutPercentage <= 0) return false
        if (rolloutPercentage >= 100) return true
        
        val userBucket = getUserBucket()
        // The comparison is strict, so 30 percent enables buckets 0 to 29, and a device in bucket
        // 55 stays off.
        return userBucket < rolloutPercentage
    }
    
    /**
     * These four checks return the stored value when set and their default otherwise; fallback and
     * automatic migration default to on.
     */
    fun isFallbackEnabled(): Boolean {
        return getBooleanFlag(FLAG_FALLBACK_ENABLED, DEFAULT_FALLBACK_ENABLED) ?: DEFAULT_FALLBACK_ENABLED
    }
    
    fun isMigrationAutoEnabled(): Boolean {
        return getBooleanFlag(FLAG_MIGRATION_AUTO_ENABLED, DEFAULT_MIGRATION_AUTO_ENABLED) ?: DEFAULT_MIGRATION_AUTO_ENABLED
    }
    
    fun isPerformanceLoggingEnabled(): Boolean {
        return getBooleanFlag(FLAG_PERFORMANCE_LOGGING, DEFAULT_PERFORMANCE_LOGGING) ?: DEFAULT_PERFORMANCE_LOGGING
    }
    
    fun isDebugModeEnabled(): Boolean {
        return getBooleanFlag(FLAG_DEBUG_MODE, DEFAULT_DEBUG_MODE) ?: DEFAULT_DEBUG_MODE
    }
    
    // ========== Getters ==========
    
    fun getV2RolloutPercentage(): Int {
        return getIntFlag(FLAG_V2_ROLLOUT_PERCENTAGE, DEFAULT_V2_ROLLOUT_PERCENTAGE)
    }
    
    // ========== Flag Management ==========
    
    fun setBooleanFlag(flagName: String, value: Boolean) {
        // apply persists in the background, but the in-memory preferences hold the new value at
        // once, so the next read sees it.
        prefs.edit().putBoolean(FLAG_PREFIX + flagName, value).apply()
    }
    
    fun setIntFlag(flagName: String, value: Int) {
        prefs.edit().putInt(FLAG_PREFIX + flagName, value).apply()
    }
    
    fun removeFlag(flagName: String) {
        prefs.edit().remove(FLAG_PREFIX + flagName).apply()
    }
    
    fun clearAllFlags() {
        val editor = prefs.edit()
        // Only prefixed keys are removed, so the device ID, and with it the device's bucket,
        // survives.
        val keysToRemove = prefs.all.keys.filter { it.startsWith(FLAG_PREFIX) }
        keysToRemove.forEach { editor.remove(it) }
        editor.apply()
    }
    
    fun updateFromRemoteConfig(remoteFlags: Map<String, Any>) {
        val editor = prefs.edit()
        
        remoteFlags.forEach { (key, value) ->
            try {
                when (value) {
                    is Boolean -> {
                        // For an unset key the current value is null and never equals the remote
                        // Boolean, so it is written; an equal stored value is skipped.
                        val currentValue = getBooleanFlag(key, null)
                        if (currentValue != value) {
                            editor.putBoolean("$FLAG_PREFIX$key", value)
                        }
                    }
                    is Int -> {
                        // -1 is the fallback for an unset key, so a remote -1 for an unset flag is
                        // not written. Reading a key stored as another type throws
                        // ClassCastException, which the catch below logs.
                        val currentValue = getIntFlag(key, -1)
                        if (currentValue != value) {
                            editor.putInt("$FLAG_PREFIX$key", value)
                        }
                    }
                    is String -> {
                        // Text is written without comparing: true or false in any case becomes a
                        // Boolean, digits such as "25" become an Int, and anything else is logged
                        // and skipped.
                        when (value.lowercase()) {
                            "true" -> editor.putBoolean("$FLAG_PREFIX$key", true)
                            "false" -> editor.putBoolean("$FLAG_PREFIX$key", false)
                            else -> {
                                value.toIntOrNull()?.let { intValue ->
                                    editor.putInt("$FLAG_PREFIX$key", intValue)
                                } ?: Log.w("SolriniaSDK", "Unknown string value for flag '$key': $value")
                            }
                        }
                    }
                    else -> Log.w("SolriniaSDK", "Unsupported value type for flag '$key': ${value::class.simpleName}")
                }
            } catch (e: Exception) {
                // A failing entry is logged and skipped, and the remaining entries are still
                // processed.
                Log.e("SolriniaSDK", "Error updating flag '$key': ${e.message}")
            }
        }
        
        // All collected changes are applied together; the comparisons above read stored values,
        // not earlier entries of this batch.
        editor.apply()
    }
    
    fun getAllFlags(): Map<String, Any> {
        val flags = mutableMapOf<String, Any>()
        
        prefs.all.forEach { (key, value) ->
            if (key.startsWith(FLAG_PREFIX) && value != null) {
                // The prefix is stripped so keys match the names passed to the setters; the
                // unprefixed device ID key is left out.
                flags[key.removePrefix(FLAG_PREFIX)] = value
            }
        }
        
        // Add computed values
        flags["_computed_v2_enabled"] = isV2Enabled()
        // Computed entries are added last, so they replace any stored flag with the same name.
        flags["_computed_user_bucket"] = getUserBucket()
        flags["_device_id"] = deviceId
        
        return flags
    }
    
    // ========== Debugging Helpers ==========
    
    fun enableV2ForThisDevice() {
        setBooleanFlag(FLAG_V2_ENABLED, true)
    }
    
    fun disableV2ForThisDevice() {
        setBooleanFlag(FLAG_V2_ENABLED, false)
    }
    
    fun setV2RolloutPercentage(percentage: Int) {
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        val validPercentage = percentage.coerceIn(0, 100)
        setIntFlag(FLAG_V2_ROLLOUT_PERCENTAGE, validPercentage)
    }
    
    fun resetToDefaultRollout() {
        // With both removed, isV2Enabled falls back to a rollout of 0 and returns false.
        removeFlag(FLAG_V2_ENABLED)
        removeFlag(FLAG_V2_ROLLOUT_PERCENTAGE)
    }
    
    // ========== Configuration Summary ==========
    
    fun getConfigSummary(): FeatureFlagSummary {
        // Each field comes from its own read of preferences, and allFlags repeats the V2 decision,
        // the bucket and the device ID under its computed keys.
        return FeatureFlagSummary(
            deviceId = deviceId,
            userBucket = getUserBucket(),
            v2Enabled = isV2Enabled(),
            v2RolloutPercentage = getV2RolloutPercentage(),
            fallbackEnabled = isFallbackEnabled(),
            migrationAutoEnabled = isMigrationAutoEnabled(),
            performanceLoggingEnabled = isPerformanceLoggingEnabled(),
            debugModeEnabled = isDebugModeEnabled(),
            allFlags = getAllFlags()
        )
    }
}
