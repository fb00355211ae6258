/*
 * Appends one element: through the transform when given, directly when it is a CharSequence, null
 * or a Char, and otherwise via toString.
 */
package app.launcher

internal fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
