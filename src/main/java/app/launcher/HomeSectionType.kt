package app.launcher

/**
 * The section of the home list a home-screen item belongs to.
 */
enum class HomeSectionType {
    /**
     * An item that belongs to none of the sections below.
     */
    NONE,
    WIDGET,
    MUSIC,
    INFO
}
