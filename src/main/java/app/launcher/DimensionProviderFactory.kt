package app.launcher

import android.os.Build

/** Makes the [DimensionProvider] of the running system. */
object DimensionProviderFactory {

    /**
     * A new provider on each call, reporting the running API level.
     */
    fun defaultProvider(): DimensionProvider = object : DimensionProvider() {
        override val apiLevel: Int
            get() = Build.VERSION.SDK_INT
    }
}
