/*
 * Fold step joining parts with ", ", adding no separator while the accumulator is still empty.
 */
package app.launcher

internal object CommaJoiner : Function2<String, Parts.Part, String> {

    override operator fun invoke(acc: String, value: Parts.Part): String {
        if (acc.isEmpty()) return "$value"
        return "$acc, $value"
    }
}
