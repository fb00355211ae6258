package app.launcher

/**
 * A package of a user, by the user's serial number: the key under which apps and shortcuts of a
 * package are updated.
 */
data class ItemKey(
    val packageName: String,
    val userId: Long
) {
    /**
     * The same value as userId, the user's serial number.
     */
    val user: Long
        get() = userId
}
