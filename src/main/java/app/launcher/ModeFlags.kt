package app.launcher

/** The display mode and option flags the settings start with; the settings view model sets them when created. */
object ModeFlags {
    object Defaults {
        @Volatile
        var mode: Int = 0
            private set

        @Volatile
        var options: Int = 0
            private set

        fun applyMode(mode: Int) {
            this.mode = mode
        }

        /** Adds an option flag. */
        fun applyOption(option: Int) {
            // Bits only accumulate here; for example, options 0b01 with option 0b10 give 0b11.
            options = options or option
        }
    }
}
