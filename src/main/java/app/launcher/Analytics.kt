package app.launcher

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

/**
 * The info cards (prompts, onboarding steps) waiting to be shown on the home screen, each with the
 * [ShortcutResolver] that builds its row and handles its answer; and the log of the answers.
 */
class Analytics(private val hub: ActivityEventHub) {

    /** Told when the set of waiting prompts changed. */
    fun interface PromptListener {
        fun onPromptsChanged()
    }

    /**
     * One resolver per choice. Every read and write of this map is guarded by
     * synchronized(prompts).
     */
    private val prompts = LinkedHashMap<Choice, ShortcutResolver>()
    private val listeners = CopyOnWriteArrayList<PromptListener>()
    private val events = ArrayList<String>()

    /** The waiting prompts, in the order of [Choice]. */
    fun prompts(): List<Pair<Choice, ShortcutResolver>> = synchronized(prompts) {
        // Sorted by the Choice ordinal, so the order cards were added in never matters. The copy
        // is taken under the lock, so callers may iterate it freely.
        prompts.entries.sortedBy { it.key.ordinal }.map { it.key to it.value }
    }

    fun isShown(choice: Choice): Boolean = synchronized(prompts) { prompts.containsKey(choice) }

    /** Shows the card of [choice] while [resolver] says it is to be shown (else takes it away); [resolver] builds it and handles its action. */
    fun showPrompt(choice: Choice, resolver: ShortcutResolver) {
        // A resolver that no longer matches takes its card away. That happens only if it is the
        // resolver registered for the choice (see resolve).
        if (!resolver.matches(choice)) return resolve(choice, resolver)
        // Compared by identity: putting the same resolver again does not notify, while a different
        // instance for the same choice does.
        val changed = synchronized(prompts) { prompts.put(choice, resolver) !== resolver }
        if (changed) notifyChanged()
    }

    fun addListener(choice: Choice, resolver: ShortcutResolver) = showPrompt(choice, resolver)

    fun register(choice: Choice, resolver: ShortcutResolver) = showPrompt(choice, resolver)

    fun show(choice: Choice, resolver: ShortcutResolver) = showPrompt(choice, resolver)

    /** Shows the cards that are waiting again (after the home screen was rebuilt). */
    fun showPrompt() = notifyChanged()

    /** The card of [choice] was answered or is no longer needed: removes it. */
    fun resolve(choice: Choice, resolver: ShortcutResolver) {
        val removed = synchronized(prompts) {
            // Removes only when the stored resolver is this very instance, so a stale resolver
            // can't remove a card another one registered since.
            if (prompts[choice] === resolver) prompts.remove(choice) != null else false
        }
        if (removed) notifyChanged()
    }

    fun addPromptListener(listener: PromptListener) {
        listeners.add(listener)
    }

    fun removePromptListener(listener: PromptListener) {
        listeners.remove(listener)
    }

    private fun notifyChanged() {
        // Listeners run on hub.scope, not on the caller's thread, and after the prompts lock was
        // released.
        hub.scope.launch { listeners.forEach { it.onPromptsChanged() } }
    }

    fun logChoice(choice: Choice, action: ShortcutResolver) {
        // The name comes from the choice alone, lowercased: a choice HIDE_APPS logs
        // "choice_hide_apps".
        logEvent("choice_" + choice.name.lowercase())
    }

    fun logEvent(name: String) {
        synchronized(events) {
            events.add(name)
            // Keeps at most MAX_EVENTS (100): the 101st event drops the oldest one.
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }
        Log.d(TAG, name)
    }

    fun logOnboardingAccepted() = logEvent("onboarding_accepted")

    fun logOnboardingDeclined() = logEvent("onboarding_declined")

    fun logPrefTap(name: String) = logEvent(name)

    /** The last events logged, oldest first. */
    fun recentEvents(): List<String> = synchronized(events) { events.toList() }

    private companion object {
        const val TAG = "Analytics"
        const val MAX_EVENTS = 100
    }
}
