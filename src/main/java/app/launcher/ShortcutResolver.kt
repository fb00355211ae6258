package app.launcher

/**
 * Offers home screen prompt rows ([ActionRow]) for the [Choice]s it handles.
 */
interface ShortcutResolver {

    /** Whether the row of [choice] is to be shown now */
    fun matches(choice: Choice): Boolean

    /** The row of [choice] */
    fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow
}

/** A prompt's [Choice] and the resolver that offers its row */
typealias PairHolder = Pair<Choice, ShortcutResolver>
