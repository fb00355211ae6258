package app.launcher

/**
 * Shows the card of [choice] while [resolver] says it is to be shown, and takes it away once it no
 * longer is (after the state the resolver decides by changed).
 */
fun Analytics.refresh(choice: Choice, resolver: ShortcutResolver) {
    // Checked on every refresh, so the card follows the state in both directions.
    if (resolver.matches(choice)) {
        showPrompt(choice, resolver)
    } else {
        resolve(choice, resolver)
    }
}
