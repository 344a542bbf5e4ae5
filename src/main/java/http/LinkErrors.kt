/*
 * Turns thrown exceptions into GartelorLinkError values and runs suspend blocks on the IO
 * dispatcher, wrapping their outcome in Result. runOnIo sends caught exceptions through
 * mapToLinkError, so callers receive mapped errors instead of raw exceptions.
 */
package http

import co.gartelor.link.api.GartelorLinkError
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object LinkErrors {
  fun mapToLinkError(e: Throwable): GartelorLinkError {
    val apiError = e as? ApiError
    // Errors other than ApiError get status 0, with path and descriptions left empty.
    val statusCode = apiError?.statusCode ?: 0
    val path = apiError?.path ?: ""
    val message = e.message ?: ""
    val errorDescriptions = apiError?.message ?: ""

    val error = when {
      apiError != null -> {
        val finalMessage = when {
          // A 429 or any status of 500 or more gets a fixed message; for example, 503 gives the
          // server text, while 404 keeps the exception's own message.
          statusCode == 429 -> "Too many requests. Please try again later."
          statusCode >= 500 -> "Server error. Please try again later."
          else -> message
        }
        GartelorLinkError.ApiError(statusCode, path, finalMessage, errorDescriptions)
      }

      // The IOException check alone covers the other three, since each is an IOException subclass.
      e is SocketTimeoutException || e is ConnectException || e is UnknownHostException || e is IOException -> {
        GartelorLinkError.NetworkError(message = message)
      }

      else -> GartelorLinkError.UnknownError()
    }

    // Keeps the original throwable as the cause for stack traces.
    error.initCause(e)

    return error
  }


  suspend fun <T> runOnIo(block: suspend () -> T): Result<T> =
      withContext(Dispatchers.IO) {
        try {
          Result.success(block())
        } catch (e: Exception) {
          Result.failure(mapToLinkError(e))
        }
      }

  /**
   * A GartelorLinkError is passed through unchanged; anything else becomes a plain UnknownError.
   */
  fun asLinkError(throwable: Throwable): GartelorLinkError =
    throwable as? GartelorLinkError ?: GartelorLinkError.UnknownError()
}
