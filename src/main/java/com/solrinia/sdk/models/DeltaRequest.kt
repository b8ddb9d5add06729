package com.solrinia.sdk.models

import java.time.Instant

/**
 * Delta request parameters
 */
data class DeltaRequest(
    val languageCode: String,
    val since: Instant,
    val ifNoneMatch: String? = null
)
