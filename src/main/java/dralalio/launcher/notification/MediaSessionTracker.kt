/*
 * Tracks the system's active media sessions for a NotificationListener and exposes one of them as
 * the active session, pairing a MediaController with a media notification from the listener's
 * store. onStart registers for session changes and loads the current controllers through
 * setControllers, and onActiveNotificationChanged reacts to notifications being posted or removed.
 * Each new pairing takes a fresh number from a shared counter, while an update to the same
 * notification keeps its number. Every change goes to the callback, or is marked pending until
 * setCallback replays the latest session, and stop unregisters and clears the state.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Process
import android.os.UserHandle
import app.launcher.PackageUser
import dralalio.launcher.util.LauncherUtil

class MediaSessionTracker(private val listener: NotificationListener) {

    /**
     * id comes from sessionCounter and stays the same when only the notification of the current
     * pairing is refreshed.
     */
    class ActiveSession(val controller: MediaController, val id: Int, val notification: NotificationItem)

    interface SessionCallback {
        fun onSessionChanged(session: ActiveSession?)
    }

    private val componentName = ComponentName(listener.packageName, listener.javaClass.name)
    private val userHandle: UserHandle = Process.myUserHandle()
    private var sessionManager = listener.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?
    private var controllers: List<MediaController> = emptyList()
    private var sessionCounter = 0
    private var callback: SessionCallback? = null
    private var activeNotification: NotificationItem? = null
    /**
     * Only the latest session is replayed, not each change made while no callback was set.
     */
    private var pendingNotify = false

    var activeSession: ActiveSession? = null
        private set

    private fun selectActiveSession() {
        // Pick the first active media session that has a media notification
        for (c in controllers) {
            // Controllers with no group in the store are skipped, and list order sets priority, so
            // the first controller that has a media item wins.
            val tracker = listener.store.getGroup(PackageUser(c.packageName, userHandle)) ?: continue
            val n = tracker.items.firstOrNull { it.isMedia }
            if (n != null) {
                activeNotification = n
                setActiveSession(ActiveSession(c, ++sessionCounter, n))
                return
            }
        }
        activeNotification = null
        setActiveSession(null)
    }

    /**
     * Compares by position, so the same sessions in a new order count as a change; for example [A,
     * B] against [B, A] returns false.
     */
    private fun sameControllers(newControllers: List<MediaController>): Boolean {
        val oldControllers = controllers
        if (oldControllers.isEmpty() && newControllers.isEmpty()) {
            return true
        }
        if (oldControllers.size != newControllers.size) {
            return false
        }
        var i = 0
        for (c in oldControllers) {
            val c2 = newControllers[i++]
            if (c.packageName != c2.packageName || c.sessionToken != c2.sessionToken) {
                return false
            }
        }
        return true
    }

    private fun setActiveSession(r: ActiveSession?) {
        activeSession = r
        // With no callback, the change is only recorded so that setCallback can deliver
        // activeSession later.
        callback?.onSessionChanged(r) ?: run { pendingNotify = true }
    }

    private fun registerListener() {
        // Any exception from registering or fetching sessions is swallowed, which leaves
        // controllers as they were.
        runCatching {
            sessionManager?.let {
                it.addOnActiveSessionsChangedListener(listener, componentName, listener.handler)
                setControllers(it.getActiveSessions(componentName))
            }
        }
    }

    fun onStart() {
        registerListener()
    }

    fun setCallback(cb: SessionCallback?) {
        callback = cb
        if (cb != null && pendingNotify) {
            cb.onSessionChanged(activeSession)
            pendingNotify = false
        }
    }

    // replaces the tracked controllers and reselects the active session if they changed
    fun setControllers(newControllers: List<MediaController>) {
        // An unchanged list returns early, so no counter value is used and no callback fires.
        if (sameControllers(newControllers)) {
            return
        }
        controllers = newControllers
        selectActiveSession()
    }

    // updates the active session when a notification is posted or removed
    fun onActiveNotificationChanged(n: NotificationItem, isPost: Boolean) {
        val ca = activeNotification
        if (isPost) {
            // a notification was posted
            if (controllers.isEmpty()) {
                return
            }
            // An equivalent update reuses the current counter value, so consumers see the same id
            // with the new notification; with no active session, only activeNotification changes.
            if (ca != null && n.isEquivalentTo(ca)) {
                // an update to the current notification
                activeNotification = n
                activeSession?.let {
                    setActiveSession(ActiveSession(it.controller, sessionCounter, n))
                }
                return
            }
            if (!n.isMedia) {
                return
            }
            for (c in controllers) {
                // Matching is by package name alone, and the first controller in list order is
                // taken.
                if (n.notificationHelper.packageName == c.packageName) {
                    // the notification matches an active media session
                    activeNotification = n
                    setActiveSession(ActiveSession(c, ++sessionCounter, n))
                    return
                }
            }
        } else {
            // a notification was removed
            if (ca != null && ca.isDuplicateOf(n)) {
                // Only removing the current notification matters; the code then repeats the scan
                // from selectActiveSession over the remaining controllers.
                activeNotification = null
                if (controllers.isNotEmpty()) {
                    // select the first active session that still has a media notification
                    for (c in controllers) {
                        val tracker = listener.store.getGroup(PackageUser(c.packageName, userHandle)) ?: continue
                        val m = tracker.items.firstOrNull { it.isMedia }
                        if (m != null) {
                            activeNotification = m
                            setActiveSession(ActiveSession(c, ++sessionCounter, m))
                            return
                        }
                    }
                }
                // no session with a media notification, unset
                setActiveSession(null)
            }
        }
    }

    fun stop() {
        // Clearing the session marks a pending notify if no callback is set, and an empty
        // controller list means a later non-empty setControllers always reselects.
        sessionManager?.removeOnActiveSessionsChangedListener(listener)
        activeNotification = null
        setActiveSession(null)
        controllers = emptyList()
    }
}
