package dralalio.launcher.core

/** The component graph as ShortcutManager names it (ServiceLocator passes itself). */
typealias Launcher = ServiceLocator
