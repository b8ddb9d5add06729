package catalog

import com.solrinia.sdk.models.StringDelta

/**
 * Builds the per-delta string that goes into the delta checksum.
 */
class DeltaFingerprinter : (StringDelta) -> CharSequence {
    /**
     * Fields are colon-joined; a null value leaves an empty field between the key and the
     * timestamp.
     */
    override fun invoke(delta: StringDelta) = "${delta.operation}:${delta.lang}:${delta.key}:${delta.value ?: ""}:${delta.timestamp}"

    companion object {
        val instance = DeltaFingerprinter()
    }
}
