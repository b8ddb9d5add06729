package com.solrinia.sdk.datastore

/**
 * Types of analytics updates that can be performed.
 */
enum class AnalyticsUpdateType {
    /**
     * Reordering these constants changes their ordinal values and comparison order.
     */
    ACCESS_COUNT,
    LAST_ACCESS,
    NETWORK_FETCH
}
