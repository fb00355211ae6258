// Stand-in for kotlinx.coroutines' internal NullSurrogate markers (NULL, DONE), which app code can't reach.
package kotlinx.coroutines.flow.internal

object JKXSdj06zhubQEaarzFXgPuHuUU {
    // NULL: a null value kept where null means "nothing stored".
    @JvmField val mrmNB15F79oeiqV8FtoMMOXdvKIas: Any = Any()
    // DONE: nothing pending any more.
    @JvmField val lMZsoL1Od45zQy0moGtxwW: Any = Any()
}
