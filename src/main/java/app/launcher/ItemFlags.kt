package app.launcher

/**
 * The header line shown above a page's list (a selection summary or a category name): its text,
 * whether it is emphasised, and its flags.
 */
data class ItemFlags(
    val text: CharSequence,
    val emphasized: Boolean = true,
    val flags: Int = 0
)
