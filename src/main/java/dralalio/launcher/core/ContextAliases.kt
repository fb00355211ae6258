package dralalio.launcher.core

/** The feeds and the item tracker take the component graph under these names. */
typealias LauncherContext = CoreComponent

/**
 * This is the same naming for the full component graph.
 */
typealias FullLauncherContext = FullCoreComponent
