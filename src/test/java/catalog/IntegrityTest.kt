/*
 * Pins down how the repository checks catalog and delta checksums and reads ETags, using a
 * Retrofit client that is never called. A checksum is the SHA-256 hex of the entries in a fixed
 * order and is compared without regard to case. A missing or blank checksum passes.
 */
package catalog

import com.solrinia.sdk.models.CatalogData
import com.solrinia.sdk.models.DeltaData
import com.solrinia.sdk.models.StringUpdate
import hashing.Hashing
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class IntegrityTest {
    private val repository = StringCatalogRepository(retrofit2.Retrofit.Builder().baseUrl("https://localhost/").build().create(StringsApi::class.java))

    @Test
    fun catalogChecksumCoversSortedEntries() {
        val strings = mapOf("b" to "B", "a" to "A")
        // The keys sorted as a, b, each written key:value and joined with nothing between them,
        // give the hashed text a:Ab:B.
        val checksum = Hashing.sha256Hex("a:Ab:B")
        assertTrue(repository.verifyCatalogChecksum(CatalogData("e", "t", strings, checksum = checksum.uppercase())))
        // An extra entry changes the hashed text, so the old checksum no longer matches.
        assertFalse(repository.verifyCatalogChecksum(CatalogData("e", "t", strings + ("c" to "C"), checksum = checksum)))
        assertTrue(repository.verifyCatalogChecksum(CatalogData("e", "t", strings, checksum = null)))
        assertTrue(repository.verifyCatalogChecksum(CatalogData("e", "t", strings, checksum = " ")))
    }

    @Test
    fun deltaChecksumIsIndependentOfOrder() {
        val updates = listOf(
            StringUpdate("fr", "a", "A", createdAt = "t1", updatedAt = "t1"),
            StringUpdate("en", "b", "B", createdAt = "t1", updatedAt = "t2"),
            StringUpdate("en", "c", "C", deleted = true, updatedAt = "t3"),
        )
        // Each update is written as operation:lang:key:value:timestamp, with the operation taken
        // from toStringDelta. The lines are hashed in order of language then key (en b, en c, fr
        // a), so the reversed list still matches.
        val checksum = Hashing.sha256Hex("UPDATE:en:b:B:t2" + "DELETE:en:c:C:t3" + "INSERT:fr:a:A:t1")
        assertTrue(repository.verifyDeltaChecksum(DeltaData(updates.reversed(), null, false, 3, "t", checksum)))
        assertFalse(repository.verifyDeltaChecksum(DeltaData(updates.drop(1), null, false, 2, "t", checksum)))
        assertTrue(repository.verifyDeltaChecksum(DeltaData(updates, null, false, 3, "t", null)))
    }

    @Test
    fun etagLosesItsQuotesUnlessWeak() {
        // A strong ETag loses its surrounding quotes, a weak one is kept whole, and a missing
        // header gives null.
        assertEquals("abc", repository.extractEtag(Response.success("", headersOf("ETag", "\"abc\""))))
        assertEquals("W/\"abc\"", repository.extractEtag(Response.success("", headersOf("ETag", "W/\"abc\""))))
        assertEquals("abc", repository.extractEtag(Response.success("", headersOf("ETag", "abc"))))
        assertNull(repository.extractEtag(Response.success("")))
        // Checks the hash helper itself against a fixed digest of abc.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashing.sha256Hex("abc"))
    }
}
