/*
 * Implements a suspend callback that keeps only the latest value. Each non-null argument
 * overwrites valueRef, and each null argument emits the stored value to the ThemeRecreator and
 * then resets valueRef to a marker object.
 */
package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.internal.JKXSdj06zhubQEaarzFXgPuHuUU

internal class BatteryStatusCollector(valueRef: AtomicReference<Any?>, delay: MutableDelay, collector: ThemeRecreator, otherRef: AtomicReference<Any?>) : suspend (Any?) -> Unit {

    private val collector: ThemeRecreator
    private val delay: MutableDelay
    private val otherRef: AtomicReference<Any?>
    private val valueRef: AtomicReference<Any?>

    init {
        this.valueRef = valueRef
        this.delay = delay
        this.collector = collector
        this.otherRef = otherRef
    }

    override suspend fun invoke(pendingValue: Any?) {
        // Later values replace earlier ones, so only the last value before a null call is emitted.
        if (pendingValue != null) {
            valueRef.set(pendingValue)
        } else {
            val stored = valueRef.get()
            if (stored != null) {
                // A stored null is kept as a marker object; pass it on as null again
                collector.emit(if (stored === JKXSdj06zhubQEaarzFXgPuHuUU.mrmNB15F79oeiqV8FtoMMOXdvKIas) null else stored)
            }
            valueRef.set(JKXSdj06zhubQEaarzFXgPuHuUU.lMZsoL1Od45zQy0moGtxwW)
        }
    }

}
