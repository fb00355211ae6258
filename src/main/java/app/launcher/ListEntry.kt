package app.launcher

/** A row of a selection page's list. */
typealias ListEntry = BlacklistEntry
