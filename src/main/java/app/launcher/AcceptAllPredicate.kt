/*
 * Predicate over CoreComponent that accepts every component unconditionally.
 */
package app.launcher

import dralalio.launcher.core.CoreComponent

object AcceptAllPredicate : (CoreComponent) -> Boolean {

    override fun invoke(core: CoreComponent): Boolean {
        return true
    }
}
