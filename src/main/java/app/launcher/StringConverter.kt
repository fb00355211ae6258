package app.launcher

/** Base of the parsers that read a value from text. */
abstract class StringConverter

/** Tells whether a text is a decimal number ("12", "-3.5", "1e3"). */
object NumberValidator {
    /**
     * An optional sign, then digits with an optional point, or a point followed by digits, then an
     * optional exponent. "1." and ".5" match, but "." alone does not.
     */
    private val number = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")

    /**
     * Leading and trailing whitespace is ignored, and all that remains must match.
     */
    fun isNumber(value: String): Boolean = number.matches(value.trim())
}
