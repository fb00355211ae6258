package dralalio.launcher.core

/** A package of one user (the user's serial number). */
data class PackageUserKey(val packageName: String, val user: Long)
