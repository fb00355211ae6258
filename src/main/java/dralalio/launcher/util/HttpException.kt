package dralalio.launcher.util

/**
 * A server answered with an HTTP status other than 200; server errors (5xx) may be retried.
 */
class HttpException(val code: Int) : ServerConnectionException(code >= 500, null, "HTTP status $code")
