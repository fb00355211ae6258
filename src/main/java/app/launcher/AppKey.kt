package app.launcher

import android.content.pm.LauncherActivityInfo

/** An activity of a user as stored: package, class and the user's serial number. */
data class AppKey(
    val packageName: String,
    val className: String,
    val user: Long
) {
    /**
     * The user is stored by serial number, which, unlike a UserHandle, can be saved and compared
     * across runs.
     */
    constructor(userManager: UserManager2, info: LauncherActivityInfo) :
        this(info.componentName.packageName, info.componentName.className, userManager.getSerialNumber(info.user))

    val userId: Long get() = user

    /** The activity's class name. */
    val name: String get() = className

    /**
     * Drops the class name: all activities of one package and user give the same ItemKey.
     */
    fun toItemKey(): ItemKey = ItemKey(packageName, user)
}
