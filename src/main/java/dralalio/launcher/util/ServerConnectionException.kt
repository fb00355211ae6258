/*
 * Exception whose retryable flag tells callers whether another attempt may succeed.
 */
package dralalio.launcher.util

open class ServerConnectionException(val retryable: Boolean,
                                     cause: Throwable? = null,
                                     message: String = buildString {
                                         append("Server connection exception: ")
                                         if (cause == null) {
                                             append("no cause message")
                                         } else {
                                             append(cause.message ?: "no cause message")
                                         }
                                     })
    : Exception(message, cause) {
}
