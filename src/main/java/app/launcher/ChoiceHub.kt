package app.launcher

/** The registry of choices (prompts) the home screen shows, as their resolvers see it. */
object ChoiceHub {

    /** Tells whether a [Choice] is to be shown and makes its row. */
    interface ShortcutResolver : app.launcher.ShortcutResolver
}
