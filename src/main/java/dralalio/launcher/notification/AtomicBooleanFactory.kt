package dralalio.launcher.notification

import app.launcher.LambdaBase
import app.launcher.ValueProvider
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Provides a new AtomicBoolean on each call.
 */
internal object AtomicBooleanFactory : LambdaBase<AtomicBoolean>(0), ValueProvider<AtomicBoolean> {
    override val value: AtomicBoolean
        get() = AtomicBoolean()
}
