/*
 * Gathers exception reporting and the launcher's error toasts. recordException first passes the
 * throwable to reportException, then wraps it in a RuntimeException and sends it to Firebase
 * Crashlytics, catching any Exception raised while doing so. The toast helpers resolve a string
 * resource and show it. reportUnknownError pairs the generic toast with recordException. The
 * top-level functions are shorthands for recordException or reportUnknownError.
 */
package app.launcher

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

object ErrorReporter {
    /**
     * JvmStatic and JvmOverloads let Java call ErrorReporter.recordException(e) directly, with or
     * without a message.
     */
    @JvmStatic
    @JvmOverloads
    fun recordException(exception: Throwable, message: String? = null) {
        reportException(exception, message)

        try {
            val crashlytics1970 = FirebaseCrashlytics.getInstance()
            // With no message, RuntimeException(cause) takes the cause's toString as its message;
            // otherwise the given message is used and the original stays as the cause.
            val exceptionToReport =
                if (message == null) RuntimeException(exception) else RuntimeException(
                    message,
                    exception
                )
            crashlytics1970.recordException(exceptionToReport)
        } catch (t: Exception) {
            // The failure message is composed but not emitted anywhere
            @Suppress("UNUSED_VARIABLE")
            val failureMessage = "logging exception failed: ${t.message}"
        }
    }

    fun reportException(exception: Throwable, message: String?) {
        val stackTrace = exception.stackTrace

        // The report text is composed but not emitted anywhere
        @Suppress("UNUSED_VARIABLE")
        val report = "logException: message: $message cause: $exception\n" +
                "stackTrace: ${stackTrace.joinToString("\n")}"
    }

    fun showToastError(context: Context, messageRes: Int) {
        Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_SHORT).show()
    }

    fun reportUnknownError(context: Context, exception: Throwable, message: String? = null) {
        showToastError(context, R.string.error_unknown)
        recordException(exception, message)
    }

    fun showUnknownError(context: Context) {
        showToastError(context, R.string.error_unknown)
    }

    fun showShortcutError(context: Context) {
        // Whether this launcher is the default decides the message; the not-default case uses a
        // long toast instead of the short one.
        if (LauncherUtil.isLauncherDefault(context)) {
            showToastError(context, R.string.error_shortcut_not_available)
        } else {
            Toast.makeText(context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
        }
    }

    fun showAppNotAvailable(context: Context) {
        showToastError(context, R.string.error_app_not_available)
    }
}

fun logError(exception: Throwable, message: String? = null) = ErrorReporter.recordException(exception, message)

fun Throwable.logError() = ErrorReporter.recordException(this)

fun logException(exception: Throwable) = ErrorReporter.recordException(exception)

/**
 * Renamed for the JVM because this extension and logException above would both compile to a static
 * logException(Throwable).
 */
@JvmName("logThisException")
fun Throwable.logException() = ErrorReporter.recordException(this)

fun reportError(exception: Throwable, context: Context) = ErrorReporter.reportUnknownError(context, exception)

/**
 * Renamed for the same reason: both reportError forms would compile to reportError(Throwable,
 * Context).
 */
@JvmName("reportThisError")
fun Throwable.reportError(context: Context) = ErrorReporter.reportUnknownError(context, this)
