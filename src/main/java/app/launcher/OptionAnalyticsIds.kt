package app.launcher

/** The analytics event of each option of the details dialog; the layout entries log nothing. */
object OptionAnalyticsIds {

    fun analyticsIdOf(option: OptionType): String? = when (option) {
        // Other entries log their enum name, so renaming an entry changes its logged event.
        OptionType.MORE, OptionType.EXPANDED_DIVIDER, OptionType.MEDIA_EXPANDED, OptionType.MEDIA_COLLAPSED -> null
        else -> "option_" + option.name.lowercase()
    }
}
