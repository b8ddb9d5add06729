package app.sync

import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.flow.FlowCollector

internal class MissingStringCollector(
    private val downstream: FlowCollector<String>,
    private val key: String,
    private val languageCode: String
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null value becomes the "??key??" placeholder, which is cached and emitted like a found
        // string.
        val actualValue = value ?: StringProvider.formatMissingString(key)
        val unescapedValue = StringProvider.unescapeString(actualValue)

        val cacheKey = StringProvider.createCacheKey(languageCode, key)
        StringProvider.memoryCache?.putAndTrack(cacheKey, unescapedValue)

        downstream.emit(unescapedValue)
    }
}
