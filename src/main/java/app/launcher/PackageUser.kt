/*
 * Pairs a package name with an optional user handle as a value key, where equals and hashCode use
 * both fields, so the same package under two users compares unequal. Instances come from a
 * notification, from app info, or from a package name and user id resolved through analytics2, and
 * updateFrom overwrites both fields in place.
 */
package app.launcher

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.CoreComponent

class PackageUser(
    packageName: String,
    user: UserHandle?
) {
    public var packageName: String = packageName
        private set
    var user: UserHandle? = user
        private set

    constructor() : this("", null)

    constructor(statusBarNotification: StatusBarNotification) : this(
        statusBarNotification.packageName,
        statusBarNotification.user
    )

    /**
     * Record the package name and its user, if available
     */
    constructor(ctx: CoreComponent, appInfo: AppInfo) : this(
        appInfo.packageName,
        ctx.analytics2.getUserHandle(appInfo.userId)
    )

    constructor(ctx: CoreComponent, packageName: String, userId: Long) : this(
        packageName,
        ctx.analytics2.getUserHandle(userId)
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageUser) return false

        if (packageName != other.packageName) return false
        if (user != other.user) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        // A null user adds 0, so the hash is then 31 times the package name's hash.
        result = 31 * result + (user?.hashCode() ?: 0)
        return result
    }

    /**
     * This changes the hash, so an instance must not be updated while it is held in a hash-based
     * set or used as a map key.
     */
    fun updateFrom(statusBarNotification: StatusBarNotification) {
        this.packageName = statusBarNotification.packageName
        this.user = statusBarNotification.user
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$user)"
    }
}
