package app.launcher

// Kinds of the home screen's own tiles.
enum class ClockType {
    /**
     * CLOCK is what BaseViewItem.getClockStyle gives unless a row overrides it.
     */
    CLOCK,
    CLOCK_SECONDARY,
    MUSIC_PLAYER,
}
