/*
 * Renders a map entry as key:value, so entry a=1 gives "a:1".
 */
package hashing

object EntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}:${entry.value}"
    }
}
