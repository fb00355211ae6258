package app.launcher

/** The stored record of an app (its row of the App table), as the icon code reads its icon from it. */
typealias FileRecord = HiddenItem
