/*
 * Hashes a string's UTF-8 bytes with SHA-256 into 64 lowercase hex characters. If SHA-256 is
 * unavailable, it returns the decimal String.hashCode instead.
 */
package hashing

import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Hashing {
    fun sha256Hex(data: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(data.toByteArray(Charsets.UTF_8))
            // The 32 digest bytes become two hex digits each.
            hash.joinToString("", transform = ByteHexFormatter)
        } catch (e: NoSuchAlgorithmException) {
            // This fallback result is a signed decimal number, not 64 hex characters.
            Log.e("SolriniaSDK", "SHA-256 algorithm not available: ${e.message}")
            // Fallback: convert to string representation
            data.hashCode().toString()
        }
    }
}
