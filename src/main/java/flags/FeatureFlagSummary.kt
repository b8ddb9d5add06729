package flags

/**
 * Summary of all feature flags
 */
data class FeatureFlagSummary(
    val deviceId: String,
    val userBucket: Int,
    val v2Enabled: Boolean,
    val v2RolloutPercentage: Int,
    val fallbackEnabled: Boolean,
    val migrationAutoEnabled: Boolean,
    val performanceLoggingEnabled: Boolean,
    val debugModeEnabled: Boolean,
    val allFlags: Map<String, Any>
)
