/*
 * Ignores the component and accepts only when SdkVersionFlags reports at least Oreo.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SdkVersionFlags

object ConfigFlagFilter : (CoreComponent) -> Boolean {

    override operator fun invoke(core: CoreComponent): Boolean {
        return SdkVersionFlags.isAtLeastOreo
    }
}
