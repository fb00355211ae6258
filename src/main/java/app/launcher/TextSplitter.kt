package app.launcher

import android.app.RemoteAction
import android.view.textclassifier.TextClassification

/** The text classifier's reading of one span of a text: the actions it offers for it. */
class TextSplitter(classification: TextClassification?) {
    /**
     * A null classification gives an empty list of actions.
     */
    val actions: List<RemoteAction> = classification?.actions ?: emptyList()

    class Request(val request: TextClassification.Request, val timeout: Long) {
        class Builder(private val text: CharSequence, private val start: Int, private val end: Int) {
            private var timeout = 0L

            fun setTimeout(timeout: Long): Builder {
                this.timeout = timeout
                return this
            }

            /**
             * [start] and [end] are the span's indices in [text]. The timeout stays beside the
             * request and is not passed into it.
             */
            fun build(): Request = Request(TextClassification.Request.Builder(text, start, end).build(), timeout)
        }
    }
}
