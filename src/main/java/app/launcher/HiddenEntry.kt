package app.launcher

/** An item removed from the home screen, named by its key (id and type); the session table stores these. */
typealias HiddenEntry = EntryKey
