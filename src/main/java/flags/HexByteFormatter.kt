/*
 * Formats a byte as two lowercase hex digits; -1 gives "ff".
 */
package flags

object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
