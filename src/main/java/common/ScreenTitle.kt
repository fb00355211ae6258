package common

// The title a screen shows in its toolbar.
class ScreenTitle(val title: CharSequence) {
    /**
     * Compared by text only, so spans and the CharSequence type are ignored; hashCode matches
     * this.
     */
    override fun equals(other: Any?): Boolean = other is ScreenTitle && title.toString() == other.title.toString()

    override fun hashCode(): Int = title.toString().hashCode()

    override fun toString(): String = title.toString()
}
