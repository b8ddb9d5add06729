/*
 * Kinds of change a delta can make to a cached string.
 */
package com.solrinia.sdk.models

/**
 * Delta operation
 */
enum class DeltaOperation {
    INSERT,
    UPDATE,
    DELETE
}
