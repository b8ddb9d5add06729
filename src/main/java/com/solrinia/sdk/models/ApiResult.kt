package com.solrinia.sdk.models

/**
 * Outcome of one API call: data with its ETag, not modified, a server error or a network error
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T, val etag: String?) : ApiResult<T>()
    data class NotModified(val etag: String?) : ApiResult<Nothing>()
    data class Error(val code: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val exception: Exception) : ApiResult<Nothing>()
}
