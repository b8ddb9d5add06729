/*
 * Orders cache entries by ascending importanceScore of their keys, so the least important sort
 * first; values play no part.
 */
package app.sync

import app.sync.SmartCache.Companion.importanceScore

class ImportanceComparator(
    private val cache: SmartCache,
) : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int {
        val aScore = importanceScore(cache, a.key)
        val bScore = importanceScore(cache, b.key)
        return aScore.compareTo(bScore)
    }
}
