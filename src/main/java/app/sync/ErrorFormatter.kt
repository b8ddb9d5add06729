/*
 * Appends the throwable's message straight after the given text, so "x: " and "boom" give "x:
 * boom", and a null message shows as null.
 */
package app.sync

internal fun formatError(message: String, throwable: Throwable) = "$message${throwable.message}"
