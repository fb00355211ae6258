package dralalio.launcher.core

/** The component a screen runs in, as the purchase model's callers pass it. */
typealias LauncherHost = FullCoreComponent
