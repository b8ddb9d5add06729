/*
 * Returns the manager's getOrCreateDeviceId result on every call.
 */
package flags

import com.solrinia.sdk.migration.FeatureFlagManager

class DeviceIdSupplier(private val manager: FeatureFlagManager) : () -> String {
    override fun invoke(): String = manager.getOrCreateDeviceId()
}
