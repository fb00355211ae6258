package dralalio.launcher.notification

import kotlin.jvm.internal.Lambda as LambdaBase
import app.launcher.ValueProvider
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Provides a new AtomicBoolean on each call.
 */
internal object AtomicBooleanFactory : LambdaBase<AtomicBoolean>(0), ValueProvider<AtomicBoolean> {
    /**
     * Each call returns a new instance starting false, so callers never share one.
     */
    override fun invoke(): AtomicBoolean = AtomicBoolean()
}
