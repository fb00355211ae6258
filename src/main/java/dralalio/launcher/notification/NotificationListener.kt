/*
 * Mirrors the system's posted notifications into an in-memory store grouped by app: the store is
 * rebuilt on connect and on each ranking update, and patched on each post and removal. A static
 * instance and callback tie the running service to the launcher, and reconnect registers the
 * callback and connects it to a running listener. A posted item may be taken by the low-priority
 * batcher instead of the store. On disconnect the batcher and media tracker are released, the
 * store's listener is dropped and a rebind is requested.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.launcher.ErrorReporter
import app.launcher.PackageUser
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The system's notification listener: keeps the posted notifications grouped by app in [store], tracks the
 * active media session and hands both to the launcher's [NotificationCallback].
 */
class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener {

    /** What the launcher hears from the listener. */
    interface NotificationCallback : NotificationGroups.GroupListener, MediaSessionTracker.SessionCallback {
        fun onBatchReady(list: List<NotificationItem>)
        fun onStoreUpdated(amap: NotificationGroups)
        fun onListenerConnected2()
        /**
         * Receives the delay in milliseconds after which the launcher may try to reach the
         * listener again; the listener passes RECONNECT_DELAY_MS.
         */
        fun onListenerReconnectRequested(l: Long)
    }

    val store = NotificationGroups()
    val handler = Handler(Looper.getMainLooper())
    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    private var batcher: LowPriorityBatcher? = null
    private var mediaTracker: MediaSessionTracker? = null

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        batcher = LowPriorityBatcher(this)
        mediaTracker = MediaSessionTracker(this)
        reloadActiveNotifications()
        mediaTracker?.onStart()
        callback?.onListenerConnected2()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        batcher?.release()
        batcher = null
        mediaTracker?.stop()
        mediaTracker = null
        store.setListener(null)
        if (instance === this) instance = null
        // The launcher hears of the loss first; on Nougat and later the system is also asked to
        // bind the service again.
        callback?.onListenerReconnectRequested(RECONNECT_DELAY_MS)
        if (SdkVersionFlags.isAtLeastNougat) {
            requestRebind(getComponentName(this))
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        // A null notification is ignored, a missing ranking map falls back to the current one, and
        // an item with no ranking entry for its key is dropped.
        val item = createItem(sbn ?: return, rankingMap ?: currentRanking) ?: return
        // An item the batcher takes is not stored, tracked or passed on here.
        if (batcher?.trySnooze(item) == true) return
        store.add(item)
        mediaTracker?.onActiveNotificationChanged(item, true)
        callback?.onBatchReady(listOf(item))
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        sbn ?: return
        // Only an item found by key in its app's group is removed and reported to the media
        // tracker; unknown keys are ignored.
        val tracker = store.getGroup(PackageUser(sbn)) ?: return
        val item = tracker.items.firstOrNull { it.key == sbn.key } ?: return
        store.remove(item)
        mediaTracker?.onActiveNotificationChanged(item, false)
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        // Each item holds its ranking from when it was built, so a ranking change rebuilds the
        // whole store.
        reloadActiveNotifications()
    }

    override fun onActiveSessionsChanged(controllers: MutableList<MediaController>?) {
        mediaTracker?.setControllers(controllers ?: emptyList())
    }

    /** Reads every active notification again into [store]. */
    fun reloadActiveNotifications() {
        // If reading the active notifications throws, the error is recorded and the store keeps
        // its old contents.
        val active = try {
            activeNotifications ?: emptyArray()
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            return
        }
        val ranking = currentRanking
        // All items are built before flushAll, so the store is cleared only once the new set is
        // ready; notifications without a ranking entry are skipped.
        val items = active.mapNotNull { createItem(it, ranking) }
        store.flushAll()
        for (item in items) {
            store.add(item)
        }
        callback?.onBatchReady(items)
    }

    /** Asks the system to cancel the notification; its removal comes back through [onNotificationRemoved]. */
    fun dismissEntry(m: NotificationItem): Boolean {
        // True only means the cancel request went out; the store changes later, when the removal
        // arrives.
        return try {
            cancelNotification(m.key)
            true
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            false
        }
    }

    /** Reads the ranking of [sbn] into [ranking]; false when the system has none for it. */
    fun matchesRanking(sbn: StatusBarNotification, ranking: Ranking): Boolean {
        return try {
            currentRanking?.getRanking(sbn.key, ranking) == true
        } catch (e: Exception) {
            false
        }
    }

    /** Replaces the notifications of [packageUser] with copies carrying the actions suggested for their text. */
    suspend fun addCustomSmartActions(packageUser: PackageUser) {
        val tracker = store.getGroup(packageUser) ?: return
        // The collector works on a copy of the group's items on the default dispatcher, off the
        // main thread.
        val ref = AtomicReference<ArrayList<NotificationItem>?>(ArrayList(tracker.items))
        val updated = withContext(Dispatchers.Default, CustomSmartActionsCollector(ref))
        // Each returned item is added back; items compare equal by key, so a copy matches the
        // notification it came from.
        for (item in updated) {
            store.add(item)
        }
    }

    /** Hands [store] and the media session to the registered callback. */
    private fun connectCallback() {
        val cb = callback ?: return
        store.setListener(cb)
        mediaTracker?.setCallback(cb)
        cb.onStoreUpdated(store)
    }

    private fun createItem(sbn: StatusBarNotification, rankingMap: RankingMap?): NotificationItem? {
        val ranking = Ranking()
        if (rankingMap?.getRanking(sbn.key, ranking) != true) return null
        return NotificationItem(this, sbn, NotificationRankingInfo(sbn, ranking))
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 1000L

        @Volatile
        var instance: NotificationListener? = null
            private set

        /**
         * Kept in the companion, so it outlives any one listener and is reused when the system
         * connects a new one.
         */
        private var callback: NotificationCallback? = null

        @JvmName("findInstance")
        fun getInstance(): NotificationListener? = instance

        fun getComponentName(context: Context): ComponentName =
            ComponentName(context, NotificationListener::class.java)

        /** Connects the running listener, if any, to the registered callback again. */
        fun rebind() {
            instance?.connectCallback()
        }

        /** Registers [cb] as the callback and connects it to the running listener, if any. */
        fun reconnect(cb: NotificationCallback) {
            // Stored even when no listener runs; a later rebind call connects it.
            callback = cb
            instance?.connectCallback()
        }
    }
}
