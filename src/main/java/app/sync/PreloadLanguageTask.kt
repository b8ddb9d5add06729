package app.sync

import com.solrinia.sdk.StringProvider

internal suspend fun preloadLanguageTask(
    language: String,
    maxStrings: Int,
) {
    // Thin suspend wrapper; maxStrings is passed on unchanged.
    StringProvider.preloadLanguage(language, maxStrings)
}
