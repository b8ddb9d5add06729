package app.sync

import com.solrinia.sdk.StringProvider
import kotlinx.coroutines.flow.FlowCollector

internal class MissingStringCollector(
    private val downstream: FlowCollector<String>,
    private val defaultValue: String,
    private val languageCode: String
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null value becomes the formatted default, which is cached under the defaultValue key
        // and emitted like a found string.
        val actualValue = value ?: StringProvider.formatMissingString(defaultValue)
        val unescapedValue = StringProvider.unescapeString(actualValue)

        val cacheKey = StringProvider.createCacheKey(languageCode, defaultValue)
        StringProvider.memoryCache?.putAndTrack(cacheKey, unescapedValue)

        downstream.emit(unescapedValue)
    }
}
