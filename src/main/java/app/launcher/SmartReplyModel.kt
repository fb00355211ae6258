package app.launcher

import android.view.textclassifier.TextLinks

/** The entities (links) the text classifier found in a text, best first by [Suggestion.score]. */
class SmartReplyModel(links: TextLinks) {

    /** One entity span of the text with its possible types. */
    class Suggestion(private val link: TextLinks.TextLink) {
        val size: Int get() = link.entityCount
        val start: Int get() = link.start
        val end: Int get() = link.end

        /** The entity type at [index] (most likely first). */
        fun getText(index: Int): String = link.getEntity(index)

        /**
         * The classifier's confidence, from 0 to 1, that this span is of [entityType].
         */
        fun score(entityType: String): Float = link.getConfidenceScore(entityType)
    }

    val suggestions: List<Suggestion> = links.links.map { Suggestion(it) }

    class Request(val request: TextLinks.Request, val timeout: Long) {
        class Builder(private val text: CharSequence) {
            /**
             * Zero unless setTimeout is called.
             */
            private var timeout = 0L

            fun setTimeout(timeout: Long): Builder {
                this.timeout = timeout
                return this
            }

            /**
             * The timeout never goes into the classifier request. It is kept beside that request
             * in [Request].
             */
            fun build(): Request = Request(TextLinks.Request.Builder(text).build(), timeout)
        }
    }
}
