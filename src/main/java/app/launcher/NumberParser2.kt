/*
 * Turns a string into a Double only when NumberValidator accepts it, and gives null otherwise.
 */
package app.launcher

internal class NumberParser2 : StringConverter() {
    companion object {
        @JvmStatic
        fun parseDoubleOrNull(value: String): Double? {
            return try {
                if (NumberValidator.isNumber(value)) {
                    value.toDouble()
                } else {
                    null
                }
            } catch (nfe: NumberFormatException) {
                null
            }
        }

    }
}
