/*
 * Represents validation as either success, carrying string and language counts, or failure
 * wrapping the thrown error.
 */
package com.solrinia.sdk.database

/**
 * Result of database validation.
 */
sealed class ValidationResult {
    data class Success(
        val totalStrings: Int,
        val languageCount: Int,
        val availableLanguages: List<String>
    ) : ValidationResult()
    
    data class Failure(val error: Throwable) : ValidationResult()
}
