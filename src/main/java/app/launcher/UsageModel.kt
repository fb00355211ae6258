package app.launcher

import kotlin.math.exp

/** The key of a launch session: the launched item. */
typealias LaunchKey = EntryKey

/** The workspace model that ranks the apps by usage. */
typealias RatingPromptWorkspace = WorkspaceModel

/**
 * The weight of a launch by its age: [evaluate] takes the time since the start of the 30-day window in months
 * (0 = the window's start, 1 = now) and gives 1 for a launch now, falling exponentially to e^-2 at the window's start.
 */
class DecayCurve(private val steepness: Double = 2.0) {
    /**
     * Values outside 0 to 1 are clamped first. With steepness 2, 0.5 gives e^-1 ≈ 0.37, and 1 or
     * any later value gives 1.
     */
    fun evaluate(months: Double): Double = exp(steepness * (months.coerceIn(0.0, 1.0) - 1.0))
}
