package app.launcher

import android.os.StrictMode
import android.util.Log
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/** Debug builds only: reports objects that outlive the point where they should have been let go. */
object LeakDetector {

    /** Watches objects through weak references and logs those still reachable when checked. */
    class DebugWatcher {
        /**
         * The GC enqueues a reference here after its object is collected; purge removes those
         * entries.
         */
        private val queue = ReferenceQueue<Any>()
        /**
         * Keys are compared by reference identity, so watching the same object twice gives two
         * entries.
         */
        private val watched = LinkedHashMap<WeakReference<Any>, String>()

        fun watch(target: Any, description: String = target.javaClass.name) {
            synchronized(watched) {
                purge()
                // Purging first keeps collected entries from piling up between checks.
                watched[WeakReference(target, queue)] = description
            }
        }

        /** Logs every watched object that was not collected yet; returns their descriptions. */
        fun check(): List<String> {
            // Only a request; the VM may skip it, so an object reported here may still be
            // collected later.
            System.gc()
            synchronized(watched) {
                purge()
                // Objects already collected but not yet enqueued are dropped by the get() test.
                val alive = watched.filterKeys { it.get() != null }.values.toList()
                alive.forEach { Log.w(TAG, "Possible leak: $it") }
                return alive
            }
        }

        private fun purge() {
            while (true) {
                val reference = queue.poll() ?: break
                watched.remove(reference)
            }
        }
    }

    private const val TAG = "LeakDetector"

    /**
     * Volatile, so a watcher installed on one thread is seen by the others.
     */
    @Volatile
    var watcher: DebugWatcher? = null
        private set

    fun install(watcher: DebugWatcher) {
        this.watcher = watcher
    }
}

/** The VM checks of debug builds: leaked database cursors, closeables, activities and registrations. */
fun StrictMode.VmPolicy.Builder.applyStrictPolicy(): StrictMode.VmPolicy.Builder =
    detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .detectActivityLeaks()
        .detectLeakedRegistrationObjects()
