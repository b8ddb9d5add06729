/*
 * Adds one to a count, with null treated as zero; passing 10000 wraps to 100.
 */
package app.sync

internal val CountIncrementer = { _: String, prev: Int? ->
    val next = (prev ?: 0) + 1
    if (next > 10000) 100 else next
}
