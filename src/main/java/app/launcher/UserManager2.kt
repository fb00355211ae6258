/*
 * Caches which user profiles exist and their serial numbers. The launcher's own user is answered
 * directly, and other users are looked up in two maps that refreshUsers rebuilds together under
 * the instance lock. The maps are filled once during construction and change only through
 * refreshUsers. The companion's create picks a subclass by SDK flag. Only ProfileCacheApi24 and
 * its subclasses ask the system for quiet mode, while the base class always reports it off, and
 * QuietModeState takes a per-user snapshot of that answer.
 */
package app.launcher

import android.annotation.TargetApi
import android.content.Context
import android.os.UserHandle
import android.os.UserManager
import android.util.ArrayMap
import android.util.LongSparseArray
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

open class UserManager2
private constructor(context: Context) {
    // Both maps are replaced together in refreshUsers and read only while holding the instance
    // lock. They are null only until the init block runs.
    private var serialToHandle: LongSparseArray<UserHandle>? = null
    private var handleToSerial: ArrayMap<UserHandle, Long>? = null

    protected val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private val packageManager = context.packageManager
    val myUserHandle = android.os.Process.myUserHandle()
    // Kept apart from the maps so lookups for the launcher's own user need neither the lock nor a
    // refresh.
    val mySerialNumber: Long = userManager.getSerialNumberForUser(myUserHandle)

    // Property initializers and init blocks run in declaration order, so this must stay below
    // userManager, which refreshUsers reads.
    init {
        refreshUsers()
    }

    val users: List<UserHandle>
        get() = synchronized(this) {
            // Copies the keys, so a later refreshUsers does not change a list already handed out.
            ArrayList(handleToSerial!!.keys)
        }

    fun getSerialNumber(user: UserHandle): Long {
        // A null user, or one missing from handleToSerial, comes back as -1 here and is then
        // passed to requireValidSerialNumber.
        val serial = lookupSerialNumber(user)
        LauncherUtil.requireValidSerialNumber(serial)
        return serial
    }

    fun lookupSerialNumber(user: UserHandle?): Long {
        // For example, a profile added after the last refreshUsers is absent from handleToSerial,
        // so it yields -1 rather than a serial.
        return if (isMyUser(user)) {
            mySerialNumber
        } else user?.let { synchronized(this) { handleToSerial!![it] } } ?: -1
    }

    /**
     * Returns the entire quiet mode state snapshot.
     */
    val quietModeState: QuietModeState
        get() = synchronized(this) { QuietModeState() }

    fun getBadgedLabel(label: String?, user: UserHandle?): String {
        if (label == null) {
            return ""
        }
        // A null label gives an empty string, and a null user gives the label back without a
        // badge.
        return if (user != null) {
            packageManager.getUserBadgedLabel(label, user).toString()
        } else label
    }

    protected open fun isQuietModeEnabled2(user: UserHandle): Boolean {
        return false
    }

    fun refreshUsers() {
        synchronized(this) {
            // Building new maps instead of adding to the old ones drops profiles removed since the
            // last call. A null profile list leaves both maps empty.
            serialToHandle = LongSparseArray()
            handleToSerial = ArrayMap()
            for (user in userManager.userProfiles.orEmpty()) {
                val serialNo = userManager.getSerialNumberForUser(user)
                serialToHandle!!.put(serialNo, user)
                handleToSerial!![user] = serialNo
            }
        }
    }

    fun getUserForSerialNumber(serialNo: Long): UserHandle? {
        // The launcher's own serial skips the lock. A serial not seen at the last refresh gives
        // null.
        return if (serialNo == mySerialNumber) {
            myUserHandle
        } else synchronized(this) { serialToHandle!![serialNo] }
    }

    fun isMyUser(user: UserHandle?): Boolean {
        return user == myUserHandle
    }

    /** The user this launcher runs as. */
    val user: UserHandle get() = myUserHandle

    val userHandle: UserHandle get() = myUserHandle

    val currentUser: UserHandle get() = myUserHandle

    val currentUserSerial: Long get() = mySerialNumber

    /** The serial number of the user the launcher runs as. */
    fun now(): Long = mySerialNumber

    @JvmName("getUserList")
    fun getUsers(): List<UserHandle> = users

    fun getUserHandle(serialNo: Long): UserHandle? = getUserForSerialNumber(serialNo)

    fun userForSerial(serialNo: Long): UserHandle? = getUserForSerialNumber(serialNo)

    fun serialFor(user: UserHandle?): Long = lookupSerialNumber(user)

    fun getUserFor(user: UserHandle?): Long = lookupSerialNumber(user)

    fun createQuietModeState(): QuietModeState = quietModeState

    // In the base class this is always true, because isQuietModeEnabled2 returns false there.
    fun isUserEnabled(user: UserHandle): Boolean = !isQuietModeEnabled2(user)

    @TargetApi(24)
    private open class ProfileCacheApi24(context: Context) : UserManager2(context) {
        override fun isQuietModeEnabled2(user: UserHandle): Boolean {
            return userManager.isQuietModeEnabled(user)
        }
    }

    @TargetApi(25)
    private open class ProfileCacheApi25(context: Context) : ProfileCacheApi24(context)

    @TargetApi(28)
    private class ProfileCacheApi28(context: Context) : ProfileCacheApi25(context)

    inner class QuietModeState {
        private val quietModeByUser: Map<UserHandle, Boolean>

        init {
            val userList = users
            // With one profile or none, nothing is stored, so isQuietMode reports false for every
            // user.
            quietModeByUser = if (userList.size > 1) {
                userList.map {
                    it to isQuietModeEnabled2(it)
                }.toMap()
            } else {
                emptyMap()
            }
        }

        fun isQuietMode(user: UserHandle): Boolean {
            // Users missing from the snapshot, including ones added after it was taken, count as
            // not in quiet mode.
            return quietModeByUser[user] ?: false
        }
    }

    companion object {
        fun create(context: Context): UserManager2 {
            // Checked newest first, so a device meeting several flags gets the deepest subclass.
            // ProfileCacheApi25 and ProfileCacheApi28 add nothing beyond ProfileCacheApi24.
            if (SdkVersionFlags.isAtLeastPie) {
                return ProfileCacheApi28(context)
            }
            if (SdkVersionFlags.isAtLeastNougatMr1) {
                return ProfileCacheApi25(context)
            }
            return if (SdkVersionFlags.isAtLeastNougat) {
                ProfileCacheApi24(context)
            } else UserManager2(context)
        }
    }
}
