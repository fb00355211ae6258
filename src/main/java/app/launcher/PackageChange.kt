package app.launcher

/** A package of one user (by serial number) whose launcher items are to be updated or removed. */
data class PackageChange(val packageName: String, val userId: Long) {

    /**
     * The same serial number as userId, under a second name.
     */
    val user: Long
        get() = userId
}
