package dralalio.launcher.notification

import android.content.Context
import app.launcher.ConfigProvider
import app.launcher.SmartReplyModel
import app.launcher.TextSplitter

internal object ReplySuggester {

    /**
     * Suggests up to 2 actions for the entities found in the text of a message.
     */
    fun suggestReplies(
        content: CharSequence,
        timeout: Long,
        context: Context
    ): List<NotificationAction> {
        // Empty text returns no actions before the config is loaded or any request is built.
        if (content.isEmpty()) {
            return emptyList()
        }

        val provider = ConfigProvider.get(context)
        val config = provider.value

        // Truncate the text to the maximum length the model accepts.
        val truncated = if (content.length > config.maxLength) {
            // For example, 500 characters with maxLength 200 keeps indices 0 to 199.
            content.subSequence(0, config.maxLength)
        } else {
            content
        }

        // Prepare a request to classify text.
        val req = SmartReplyModel.Request.Builder(truncated).run {
            setTimeout(timeout)
            build()
        }

        val classification = try {
            config.fetch(req)
        } catch (e: Exception) {
            // Any failure of the model call means no suggestions instead of an exception.
            null
        }

        if (classification == null || classification.suggestions.isEmpty()) {
            return emptyList()
        }

        // Collect, up to 2, replies that have a certain score, are not empty, and not duplicating.
        val replies = ArrayList<NotificationAction>(2)
        val strings = ArrayList<String>(2)

        // Start with suggestions that have a better score.
        val sorted = classification.suggestions.sortedWith(compareByDescending { if (0 == it.size) null else it.score(it.getText(0)) })

        for (response in sorted) {
            // Sorting gives these a null key, which puts them last.
            if (0 == response.size) continue

            val text = response.getText(0)

            if (text == "") continue

            // The bound is strict, so a score of exactly 0.9 is dropped.
            if (response.score(text) <= 0.9) continue

            // Drop duplicated responses, keeping the one with better score.
            if (strings.contains(text)) continue

            // Classify the span of this entity to get its actions.
            val req = TextSplitter.Request.Builder(
                truncated.subSequence(response.start, response.end),
                0,
                response.end - response.start
            ).run {
                setTimeout(timeout)
                build()
            }

            val mlResponse = try {
                config.fetch(req)
            } catch (e: Exception) {
                // A failed span request skips only this suggestion, and later ones are still
                // tried.
                continue
            }

            // Skip entities without any action.
            val action = mlResponse.actions.firstOrNull() ?: continue

            val wrapper = NotificationAction.create(action, context)

            replies.add(wrapper)

            // Text is recorded only once it yields an action, so a repeat of a text without an
            // action is tried again.
            strings.add(text)

            // Stop after 2 replies.
            if (replies.size >= 2) break
        }

        return replies
    }
}
