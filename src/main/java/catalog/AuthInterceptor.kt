package catalog

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the API token as a bearer token on every request, and the user agent when one is given.
 */
internal class AuthInterceptor(
    private val apiToken: String,
    private val userAgent: String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $apiToken")
            .apply { userAgent?.let { header("User-Agent", it) } }
            .build()
        return chain.proceed(request)
    }
}
