package app.launcher

/** The event log of the graph (CoreComponent.backupManager2) is the [EventLogger]. */
typealias AnalyticsUtils = EventLogger
