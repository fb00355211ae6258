// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// Reaches the Sesame app (ninja.sesame.app.edge) through its ContentProvider: each query is a
// ContentProviderClient.call() whose reply Bundle holds the shortcuts (one Bundle each, see [toShortcut]).
// With no Sesame app installed there is no provider: nothing connects, queries are empty, actions fail.
package ninja.sesame.lib.bridge.v1

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object SesameFrontend {

    private const val TAG = "SesameFrontend"
    private const val SESAME_PACKAGE = "ninja.sesame.app.edge"
    private const val AUTHORITY = "$SESAME_PACKAGE.bridge.v1"
    private const val EXTRA_PACKAGE_AUTH = "ninja.sesame.lib.bridge.v1.extra.PACKAGE_AUTH"
    private const val KEY_RESULT = "result"

    @Volatile
    private var client: ContentProviderClient? = null

    @Volatile
    private var listener: SesameInitOnComplete? = null

    private val searchIter = AtomicInteger(0)
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Connects to the Sesame app; [listener] hears [SesameInitOnComplete.onConnect] once it is reached. */
    fun init(context: Context, listener: SesameInitOnComplete) {
        release()
        this.listener = listener
        val client = context.applicationContext.contentResolver.acquireUnstableContentProviderClient(AUTHORITY)
        if (client == null) {
            Log.i(TAG, "Sesame is not installed")
            return
        }
        this.client = client
        listener.onConnect()
    }

    fun disconnect(context: Context) {
        val listener = listener
        this.listener = null
        if (release()) {
            listener?.onDisconnect()
        }
    }

    /** Whether the user allowed this launcher in Sesame. */
    fun getIntegrationState(context: Context): Boolean {
        return callOnce(context, "getIntegrationState", null)?.getBoolean(KEY_RESULT) ?: false
    }

    fun setIntegrationState(context: Context, enabled: Boolean, onComplete: IntegrationOnComplete) {
        val extras = Bundle().apply { putBoolean("enabled", enabled) }
        val successful = callOnce(context, "setIntegrationState", extras)?.getBoolean(KEY_RESULT) ?: false
        mainHandler.post { onComplete.onComplete(successful) }
    }

    fun getRecentAppShortcuts(packageName: String?, distinct: Boolean, limit: Int): List<SesameShortcut> {
        val extras = Bundle().apply {
            putString("packageName", packageName)
            putBoolean("distinct", distinct)
            putInt("limit", limit)
        }
        return call("getRecentAppShortcuts", extras).toShortcuts("shortcuts")
    }

    fun getRecentComponentShortcuts(component: ComponentName, distinct: Boolean, limit: Int): List<SesameShortcut> {
        val extras = Bundle().apply {
            putString("componentName", component.flattenToString())
            putBoolean("distinct", distinct)
            putInt("limit", limit)
        }
        return call("getRecentComponentShortcuts", extras).toShortcuts("shortcuts")
    }

    fun getRecentApps(limit: Int): List<SesameShortcut> {
        val extras = Bundle().apply { putInt("limit", limit) }
        return call("getRecentApps", extras).toShortcuts("shortcuts")
    }

    /**
     * Searches Sesame for [query] and returns what it has at once. With an [onComplete] and a
     * [suggestionLimit], the suggestions (slower to find) are asked for afterwards and handed to it on
     * the main thread.
     */
    fun search(
        query: String,
        shortcutLimit: Int,
        suggestionLimit: Int,
        includeQuickSearches: Boolean,
        onComplete: SuggestOnComplete?,
        quickSearchLimit: Int,
    ): SearchResults? {
        val iter = searchIter.incrementAndGet()
        val extras = Bundle().apply {
            putString("query", query)
            putInt("shortcutLimit", shortcutLimit)
            putInt("suggestionLimit", suggestionLimit)
            putBoolean("includeQuickSearches", includeQuickSearches)
            putInt("quickSearchLimit", quickSearchLimit)
        }
        val reply = call("search", extras) ?: return null
        if (onComplete != null && suggestionLimit > 0) {
            executor.execute {
                val suggestions = call("suggest", extras) ?: return@execute
                val results = suggestions.toSearchResults(query, iter)
                mainHandler.post { onComplete.onComplete(results) }
            }
        }
        return reply.toSearchResults(query, iter)
    }

    /** Starts the action's intent; false when there is none or nothing handles it. */
    fun runAction(context: Context, action: ShortcutAction?): Boolean {
        if (action == null) return false
        val intent = Intent(action.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addPackageAuth(context, intent)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /** The Sesame screen that configures the shortcuts of [packageName]. */
    fun createAppConfigIntent(packageName: String): Intent? {
        val extras = Bundle().apply { putString("packageName", packageName) }
        @Suppress("DEPRECATION")
        return call("createAppConfigIntent", extras)?.getParcelable(KEY_RESULT)
    }

    /** A launcher shortcut that runs the shortcut's first action. */
    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return null
        val id = shortcut.id ?: return null
        val action = shortcut.actions.firstOrNull() ?: return null
        val intent = Intent(action.intent)
        if (intent.action == null) intent.action = Intent.ACTION_VIEW
        return ShortcutInfo.Builder(context, id)
            .setShortLabel(shortcut.plainLabel.ifEmpty { id })
            .setIntent(intent)
            .build()
    }

    /** Lets Sesame see that [intent] comes from this app: a PendingIntent carries our package name. */
    fun addPackageAuth(context: Context, intent: Intent) {
        val token = Intent(EXTRA_PACKAGE_AUTH).setPackage(context.packageName)
        intent.putExtra(
            EXTRA_PACKAGE_AUTH,
            PendingIntent.getBroadcast(context, 0, token, PendingIntent.FLAG_IMMUTABLE),
        )
    }

    private fun call(method: String, extras: Bundle): Bundle? {
        val client = client ?: return null
        return try {
            client.call(method, null, extras)
        } catch (e: RemoteException) {
            // Sesame died or was removed
            Log.w(TAG, "Lost Sesame", e)
            if (release()) {
                val listener = listener
                mainHandler.post { listener?.onDisconnect() }
            }
            null
        } catch (e: RuntimeException) {
            Log.w(TAG, "Sesame refused $method", e)
            null
        }
    }

    private fun callOnce(context: Context, method: String, extras: Bundle?): Bundle? {
        val client = context.contentResolver.acquireUnstableContentProviderClient(AUTHORITY) ?: return null
        return try {
            client.call(method, null, extras)
        } catch (e: RemoteException) {
            null
        } catch (e: RuntimeException) {
            Log.w(TAG, "Sesame refused $method", e)
            null
        } finally {
            @Suppress("DEPRECATION")
            client.release()
        }
    }

    /** Drops the connection; true if there was one. */
    private fun release(): Boolean {
        val client = client ?: return false
        this.client = null
        @Suppress("DEPRECATION")
        client.release()
        return true
    }

    private fun Bundle.toSearchResults(query: String, iter: Int) = SearchResults(
        queryTerm = query,
        iter = iter,
        shortcutResults = toShortcuts("shortcutResults"),
        quickSearchResults = toShortcuts("quickSearchResults"),
        suggestions = toShortcuts("suggestions"),
    )

    @Suppress("DEPRECATION")
    private fun Bundle?.toShortcuts(key: String): List<SesameShortcut> {
        val bundles = this?.getParcelableArrayList<Bundle>(key) ?: return emptyList()
        return bundles.mapNotNull { it.toShortcut() }
    }

    // A shortcut Bundle: id, type, packageName, componentName, plainLabel, iconUri and a list of
    // action Bundles (category, label, intent). One without a type or label is skipped.
    @Suppress("DEPRECATION")
    private fun Bundle.toShortcut(): SesameShortcut? {
        val type = getString("type") ?: return null
        val label = getString("plainLabel") ?: return null
        val actions = getParcelableArrayList<Bundle>("actions").orEmpty().mapNotNull { action ->
            val category = action.getString("category") ?: return@mapNotNull null
            val intent = action.getParcelable<Intent>("intent") ?: return@mapNotNull null
            ShortcutAction(category, action.getString("label"), intent)
        }
        return SesameShortcut(
            id = getString("id"),
            type = type,
            packageName = getString("packageName"),
            componentName = getString("componentName"),
            plainLabel = label,
            iconUri = getString("iconUri")?.let(Uri::parse),
            actions = actions,
        )
    }
}
