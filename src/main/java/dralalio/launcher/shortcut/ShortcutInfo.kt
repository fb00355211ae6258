/*
 * Wraps a stored shortcut row as a launcher item and opens it by one of four action types. The
 * constructor and loadFromData both funnel into updateFrom, which checks the id, copies the type
 * and the flag bits, binds the shared item fields and parses the stored intent URIs. onOpen then
 * reads actionType, the flag bits and the parsed intents to choose how to launch. createIcon
 * fetches the bitmap separately from the database each time it runs.
 */
package dralalio.launcher.shortcut

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.ErrorReporter
import app.launcher.ItemInfo
import app.launcher.LauncherSettings
import dralalio.launcher.scrollbar.ListItem
import app.launcher.EntryKey
import app.launcher.screenBounds
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.launch
import java.net.URISyntaxException

class ShortcutInfo(
        core: CoreComponent,
        entity: ShortcutEntity)
    : ItemInfo(core,
        LauncherSettings(core, entity.shortLabel, entity.lastModified),
        EntryKey(entity.userId, 2)) {

    /* ordered intent */
    @Suppress("ArrayInDataClass")
    private var intents: Array<Intent> = emptyArray()
    /**
     * Set from bit 8 of flags in updateFrom; when false, onOpen only shows the shortcut error
     * message and launches nothing.
     */
    private var deletable = true

    var actionType = 0
        private set
    var flags = 0
        private set
    /**
     * Taken from the row's packageName and never reassigned, so updateFrom rejects any row whose
     * packageName differs.
     */
    val shortcutId = entity.packageName

    init {
        updateFrom(entity)
    }

    val isCallAction get()
        = actionType == 3

    /** Whether the shortcut can be started: the app has not disabled it */
    val isAvailable: Boolean
        get() = flags and 0x40 == 0

    /**
     * True only when bit 2 of flags is set, e.g. flags 6 gives true and flags 4 gives false.
     */
    fun hasFlagTwo() = flags and 2 == 0b0000_0010

    fun updateFrom(entity: ShortcutEntity) {
        if (entity.packageName != shortcutId) throw IllegalArgumentException("Shortcut id doesn't match")

        actionType = entity.actionType
        // The row's rank value becomes the bit set that isAvailable, hasFlagTwo, deletable and
        // isDragging test.
        flags = entity.rank

        super.bind(entity.userId,
                entity.title,
                entity.description,
                null,
                0,
                AlphabetSection(entity.description),
                entity.iconResId,
                0)

        deletable = flags and 8 != 0b1000
        val intentUri = entity.intentUri
        // With an empty URI string the intents parsed from an earlier row are kept unchanged.
        if (intentUri.isNotEmpty()) {
            val tokens = intentUri.split("\n")

            // One Intent per newline-separated token; tokens that fail to parse are dropped, so
            // "a\nbad\nc" yields two intents.
            intents = tokens
                    .mapIndexed { i, token ->
                        try {
                            val intent = Intent.parseUri(token, 0)
                            // The index is the token's position before filtering, so if the first
                            // token fails to parse no remaining intent gets NEW_TASK.
                            if (i == 0) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent
                        } catch (e: URISyntaxException) {
                            null
                        }
                    }
                    .filterNotNull()
                    .toTypedArray()
        }
    }

    /** Takes the stored row again after it changed (ItemChangeTracker.ShortcutItemChange). */
    fun loadFromData(entity: ShortcutEntity) = updateFrom(entity)

    override fun createIcon(): Drawable? {
        // Any failure in the lookup, not just a missing row, is turned into a null icon.
        val iconData = try {
            app.database.shortcutDao().getShortcut(info.itemId)
        } catch (e: Exception) {
            null
        }

        val bitmap = iconData?.bitmap
        val icon = if (bitmap == null) {
            null
        } else {
            AdaptiveIconManager.decodeBitmapDrawable(bitmap)
        }

        return icon
    }

    override fun onOpen(launcher: AppComponent, view: View?, listItem: ListItem, viewOptions: Bundle?) {

        if (!deletable) {
            launcher.widgetManager.showShortcutErrorMessage(this)
            return
        }

        when (actionType) {
            1 -> {
                try {
                    if (intents.size == 1) {
                        // A single intent is started alone; several are started together as one
                        // back stack in array order.
                        context.startActivity(intents.first(), viewOptions)
                    } else {
                        context.startActivities(intents, viewOptions)
                    }

                    open(launcher, listItem)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    ErrorReporter.showShortcutError(context)
                } catch (e: SecurityException) {
                    // Only a single-intent shortcut may start a permission request; if one is
                    // started, the error toast is suppressed and the user must open the shortcut
                    // again after granting.
                    if (intents.size != 1 || !requestPermissionIfRequired(app, intents.first())) {
                        e.printStackTrace()
                        ErrorReporter.showShortcutError(context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorReporter.showShortcutError(context)
                }
            }
            0 -> {
                // Below Nougat MR1 this type does nothing and shows no error.
                if (!SdkVersionFlags.isAtLeastNougatMr1) return

                val packageName = container.packageName

                val state =
                        launcher.widgetManager.startShortcut(
                                packageName,
                                shortcutId,
                                view?.screenBounds,
                                ViewAnimations.makeClipRevealOptions(view),
                                container.user
                                        ?: launcher.analytics2.user)

                // The item is marked opened only when the shortcut start reports success.
                if (state) {
                    open(launcher, listItem)
                }
            }
            3 -> {
                if (view != null) {
                    launcher.toolbarController.onItemClick(this, view)
                } else {
                    ErrorReporter.showUnknownError(context)
                }
            }
            2 -> {
                // A type 2 shortcut whose URIs were all empty or unparseable reports an error
                // instead of enqueuing.
                if (intents.isEmpty()) {
                    ErrorReporter.reportUnknownError(context, RuntimeException("no intent found"))
                    return
                }
                launcher.widgetManager.enqueueLegacyIntent(intents.first())
                open(launcher, listItem)
            }
            else -> {
                throw SwitchCaseException(actionType)
            }
        }
    }

    /**
     * Requests the call permission for an implicit call intent if it is not granted yet.
     *
     * @return true if a permission request was started
     */
    @Suppress("ReturnCount")
    private fun requestPermissionIfRequired(core: CoreComponent, intent: Intent): Boolean {
        // Applies only from Marshmallow up to but not including Nougat MR1, and only to implicit
        // ACTION_CALL intents; every other case returns false.
        if (SdkVersionFlags.isAtLeastMarshmallow
                && !SdkVersionFlags.isAtLeastNougatMr1
                && intent.component == null
                && intent.action == Intent.ACTION_CALL) {
            val permissionManagerV23 = core.permissionManager

            when {
                permissionManagerV23.hasPermission(Manifest.permission.CALL_PHONE) -> {
                    return false
                }

                !permissionManagerV23.hasTelephony() -> {
                    return false
                }

                else -> {
                    // The request runs asynchronously, so true means a request was launched, not
                    // that permission was granted.
                    core.launch {
                        permissionManagerV23.requestPermission(Manifest.permission.CALL_PHONE)
                    }

                    return true
                }
            }
        }

        return false
    }

    override fun canPin() = true

    override fun canDrag() = true

    override fun isPersistable() = true

    override fun isDeletable() = isVisible

    override fun onItemRemoved(launcher: AppComponent) {
        openRemoveConfirmationDialog(
                if (isCallAction) {
                    // Call-action shortcuts reuse the folder removal text; all other types use the
                    // shortcut text.
                    R.string.dialog_remove_folder
                } else {
                    R.string.dialog_remove_shortcut
                }, { _, _ ->
            launcher.widgetManager.unpinShortcut(this)
        })
    }

    /**
     * Tests the same 0x40 bit that isAvailable checks, but with the opposite result.
     */
    override fun isDragging()
            = flags and 0x40 == 0b0100_0000

    override fun toString(): String {
        return "Hg/l3gm+ZuAGdVIL(${super.toString()} Pg/l3gm+ZuAGfw='$shortcutId')"
    }
}
