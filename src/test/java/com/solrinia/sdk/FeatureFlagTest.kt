/*
 * Checks FeatureFlagManager, which keeps flags and a device id in the "solrinia_feature_flags"
 * preferences. The device's bucket is derived from the SHA-256 of its id, and the V2 rollout turns
 * on for buckets below the rollout percentage. A per-device enable or disable overrides the
 * percentage. Flags set through remote config accept booleans, ints, and strings of either kind,
 * and other types are dropped.
 */
package com.solrinia.sdk

import android.content.Context
import com.solrinia.sdk.migration.FeatureFlagManager
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlagTest {
    private val prefs = app.getSharedPreferences("solrinia_feature_flags", Context.MODE_PRIVATE)

    /**
     * This recomputes the bucket independently. The first four hex digits of the digest are read
     * as a number from 0 to 65535 and taken mod 100. For example, a prefix of "00ff" gives 255,
     * which is bucket 55.
     */
    private fun bucketOf(id: String) =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }.take(4).toInt(16) % 100

    @Test
    fun summaryShowsTheDeviceFlagsAndRollout() {
        val manager = FeatureFlagManager(app)
        // A percentage of 150 is clamped to 100.
        manager.setV2RolloutPercentage(150)
        manager.setBooleanFlag(FeatureFlagManager.FLAG_DEBUG_MODE, true)

        val summary = manager.getConfigSummary()
        // A second manager reads the same stored id.
        assertEquals(summary.deviceId, FeatureFlagManager(app).getOrCreateDeviceId())
        assertEquals(16, summary.deviceId.length)
        assertEquals(bucketOf(summary.deviceId), summary.userBucket)
        assertEquals(100, summary.v2RolloutPercentage)
        assertTrue(summary.v2Enabled)
        assertTrue(summary.debugModeEnabled)
        // Fallback is on by default.
        assertTrue(summary.fallbackEnabled)
        assertEquals(true, summary.allFlags[FeatureFlagManager.FLAG_DEBUG_MODE])
    }

    @Test
    fun rolloutEnablesBucketsBelowThePercentageAndOverridesWin() {
        // Finds an id whose bucket is exactly 30. It is committed before the manager is created so
        // that the manager uses this id.
        val id = (0..10_000).map { "device-$it" }.first { bucketOf(it) == 30 }
        prefs.edit().putString("device_id", id).commit()
        val manager = FeatureFlagManager(app)

        manager.setV2RolloutPercentage(30)
        // Bucket 30 is not below 30, so V2 stays off until the percentage reaches 31.
        assertFalse(manager.isV2Enabled())
        manager.setV2RolloutPercentage(31)
        assertTrue(manager.isV2Enabled())
        manager.setV2RolloutPercentage(-5)
        // A negative percentage enables no bucket.
        assertFalse(manager.isV2Enabled())

        // The device override enables V2 even at -5 percent.
        manager.enableV2ForThisDevice()
        assertTrue(manager.isV2Enabled())
        manager.setV2RolloutPercentage(100)
        // Disabling the device overrides a rollout of 100.
        manager.disableV2ForThisDevice()
        assertFalse(manager.isV2Enabled())
        manager.resetToDefaultRollout()
        assertEquals(0, manager.getV2RolloutPercentage())
        assertFalse(manager.isV2Enabled())
    }

    @Test
    fun remoteConfigTakesBooleansIntsAndTheirStrings() {
        val manager = FeatureFlagManager(app)
        val id = manager.getOrCreateDeviceId()
        // "FALSE" must be read as false and "42" as the int 42. The double and the non-numeric
        // string are expected to be dropped.
        manager.updateFromRemoteConfig(mapOf(
            FeatureFlagManager.FLAG_FALLBACK_ENABLED to "FALSE",
            FeatureFlagManager.FLAG_PERFORMANCE_LOGGING to true,
            FeatureFlagManager.FLAG_V2_ROLLOUT_PERCENTAGE to "42",
            "limit" to 7,
            "ratio" to 0.5,
            "mode" to "fast",
        ))

        assertFalse(manager.isFallbackEnabled())
        assertTrue(manager.isPerformanceLoggingEnabled())
        assertEquals(42, manager.getV2RolloutPercentage())
        val flags = manager.getAllFlags()
        assertEquals(7, flags["limit"])
        assertFalse(flags.containsKey("ratio") || flags.containsKey("mode"))

        // Clearing restores the default flags but keeps the device id.
        manager.clearAllFlags()
        assertTrue(manager.isFallbackEnabled())
        assertEquals(id, manager.getOrCreateDeviceId())
    }
}
