package app.launcher

import android.content.Context
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The system text classifier, as the notification reply suggestions use it: [value] finds the entities of a
 * text ([SmartReplyModel]) and the actions for one entity ([TextSplitter]), each within the request's timeout.
 */
class ConfigProvider private constructor(private val classifier: TextClassifier) {

    /** The longest text the classifier looks at. */
    val maxLength: Int
        get() = classifier.maxGenerateLinksTextLength

    /** The entities found in the request's text, or null when the timeout passed first. */
    fun fetch(request: SmartReplyModel.Request): SmartReplyModel? =
        withTimeout(request.timeout) { SmartReplyModel(classifier.generateLinks(request.request)) }

    /** The actions for the request's span; none when the timeout passed first. */
    fun fetch(request: TextSplitter.Request): TextSplitter =
        withTimeout(request.timeout) { TextSplitter(classifier.classifyText(request.request)) } ?: TextSplitter(null)

    /**
     * A timeout of zero or less runs the block on the calling thread with no limit. Otherwise the
     * block runs on the shared executor, and a timeout interrupts it and gives null. An exception
     * thrown in the block reaches the caller wrapped in ExecutionException.
     */
    private fun <T> withTimeout(timeout: Long, block: () -> T): T? {
        if (timeout <= 0) return block()
        val future = executor.submit(block)
        return try {
            future.get(timeout, TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
            future.cancel(true)
            null
        }
    }

    companion object {
        /**
         * One thread for all instances, so requests run one at a time, and a request still running
         * after its cancel delays the queued ones.
         */
        private val executor = Executors.newSingleThreadExecutor()

        fun get(context: Context): Lazy<ConfigProvider> = lazy {
            val manager = context.getSystemService(TextClassificationManager::class.java)
            // Without the service, the no-op classifier is used and finds nothing.
            ConfigProvider(manager?.textClassifier ?: TextClassifier.NO_OP)
        }
    }
}
