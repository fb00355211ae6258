/*
 * Provides a sealed base whose text form is whatever describe returns.
 */
package app.launcher

sealed class DescribedValue {
    abstract fun describe(): String

    override fun toString(): String {
        return describe()
    }
}
