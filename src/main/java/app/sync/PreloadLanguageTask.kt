package app.sync

import com.solrinia.sdk.StringProvider

internal suspend fun preloadLanguageTask(
    language: String,
    priorityOffset: Int,
) {
    // Thin suspend wrapper; priorityOffset is passed on unchanged.
    StringProvider.preloadLanguage(language, priorityOffset)
}
