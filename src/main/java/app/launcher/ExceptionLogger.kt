package app.launcher

/** Records an exception that a background task caught and went on from. */
object ExceptionLogger {

    /**
     * The exception is recorded and not rethrown; the caller goes on.
     */
    fun logException(exception: Throwable) = ErrorReporter.recordException(exception)
}
