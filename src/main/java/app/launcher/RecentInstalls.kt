package app.launcher

import dralalio.launcher.core.CoreComponent

/** The apps of the launcher's user installed in the last day, which the empty search shows first. */
class RecentInstalls(private val component: CoreComponent) {

    /** Their item ids, newest first. */
    val positions: List<Int>
        get() = component.database.itemDao.findInstalledSince(
            System.currentTimeMillis() - WINDOW_MS,
            component.analytics2.now(),
            MAX_COUNT
        )

    private companion object {
        // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        const val WINDOW_MS = 24L * 60 * 60 * 1000
        // The search shows at most this many recent installs.
        const val MAX_COUNT = 3
    }
}
