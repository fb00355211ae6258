/*
 * Character helpers: an ASCII uppercase test, and reading the whole code point at an index as a
 * String.
 */
package app.launcher

val Char.isAsciiUpper: Boolean
    get() = this in 'A'..'Z'

fun CharSequence.codePointAsString(index: Int): String {
    // With fewer than two chars left, no surrogate pair can start here.
    if (index + 2 > length) return this[index].toString()
    val codePoint = Character.codePointAt(this, index)
    if (Character.isBmpCodePoint(codePoint)) return this[index].toString()
    return buildString(2) {
        append(Character.highSurrogate(codePoint))
        append(Character.lowSurrogate(codePoint))
    }
}
