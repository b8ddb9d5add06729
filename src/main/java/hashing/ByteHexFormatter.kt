/*
 * Formats one byte as two lowercase hex digits; 10 gives "0a".
 */
package hashing

object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }
}
