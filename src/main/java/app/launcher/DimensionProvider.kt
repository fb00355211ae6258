/*
 * Supplies an API level; the companion object is itself a provider that forwards to a factory
 * default.
 */
package app.launcher

/**
 * Represents an abstract dimension provider.
 */
abstract class DimensionProvider {
    abstract val apiLevel : Int

    companion object : DimensionProvider() {
        private val instance = DimensionProviderFactory.defaultProvider()

        override val apiLevel: Int
            get() = instance.apiLevel
    }
}
