package app.launcher

/** The DAO of the App table (one row per app entry of the launcher). */
typealias ItemDao = AbstractStorage
