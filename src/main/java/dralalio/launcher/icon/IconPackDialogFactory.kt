/*
 * Picks and applies an icon pack, either for a single item or for the whole launcher, and builds
 * the dialogs that offer the choice. Each entry is a real package name or a reserved name
 * ("~dots~", "~none~", "~reset~", "~more~") that selects special handling. openIconPackDialog
 * swaps in a selection dialog whose item list is built from this factory. loadDrawable supplies
 * each entry's badged icon on a background dispatcher. applyIconSelection sends the chosen entry
 * either to the chooser or to the icon manager.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.ViewAnimations
import app.launcher.AppEntry
import app.launcher.AppShortcut
import app.launcher.ContextColors
import app.launcher.ItemInfo
import app.launcher.ScaledDrawable
import app.launcher.awaitAnimatorEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Encapsulate logic of displaying dialog for changing an application icon pack
 */
internal class IconPackDialogFactory(
  internal val host: ServiceLocator,
  internal val items: List<IconPackInfo>,
  private val iconPicker: IconPackChooser,
  internal val target: ItemInfo?,
  internal val defaultPackage: String,
) {

  private val context = host.context
  private val packageManager = context.packageManager
  /**
   * Created once per factory and reused to badge every entry icon that loadDrawable returns.
   */
  private val iconCache = host.iconManager.createIconAdapter()

  // Show dots icon pack as separate dialog
  internal fun showIconPackDialog(pack: IconPackInfo, item: ItemInfo?) {
    val iconPack = DotsIconPack(context)
    // Throws IllegalArgumentException for any entry other than dots, so callers must send only the
    // dots entry here.
    require(pack.packageName == "~dots~")
    host.dialogManager.show(p = DialogSetupFunction(this, iconPack, pack, item))
  }

  internal fun applyIconSelection(pack: IconPackInfo, item: ItemInfo?) {
    // Checked before the null-item test, so "~more~" opens the get-more flow for both a single
    // item and the systemwide choice.
    if (pack.packageName == "~more~") {
      iconPicker.openGetMoreIconPacks()
      return
    }

    if (item == null) {
      // null item means the icon pack is applied systemwide
      val resetToDefaultIconPack = pack.packageName != "~none~"
      host.iconManager.setIconPack(
        m = host,
        icon = if (resetToDefaultIconPack) pack else null
      )
      return
    }

    when (pack.packageName) {
      "~none~" -> {
        iconPicker.setCustomIcon(item, NoIconPack.NONE)
      }
      "~reset~" -> {
        iconPicker.applyDefault(item)
        host.backupManager2.logEvent("reset_custom_icon")
      }
      else -> {
        // The non-null assertion throws if a non-reserved entry has no package name.
        val iconPackResources = IconPackChooser.getPackageResources(
          host.context,
          packageName = pack.packageName!!
        )
        if (iconPackResources != null) {
          // Only the analytics event differs between the default pack and any other pack; the icon
          // is applied the same way.
          val eventName = when (pack.packageName) {
            defaultPackage -> "custom_icon_default_pack"
            else -> "custom_icon_different_pack"
          }
          host.backupManager2.logEvent(eventName)
          val iconResource = ResourceIconPack(
            host.context, iconPackResources, pack.packageName
          )
          iconPicker.applyIcon(item, iconResource)
        } else if (pack.packageName == defaultPackage && item is AppShortcut) {
          if (!item.isDragging()) {
            // Resources of the default pack could not be loaded
            return
          }
          iconPicker.applyDefault(item)
          host.backupManager2.logEvent("reset_custom_icon")
        } else {
          // Any other unloadable pack is recorded by package name as the item's icon source
          // instead of through its resources.
          iconPicker.setCustomIcon(item, PackageSource(pack.packageName))
        }
      }
    }
  }

  /**
   * Puts a possibly null drawable on a grey_900 background with a white tint, used for the three
   * action entries.
   */
  private fun createBadgedDrawable(context: Context, drawable: Drawable?): Drawable {
    return ScaledDrawable(
      host = context,
      base = drawable,
      backgroundColor = ContextColors.getColor(context, R.color.grey_900),
      tintColor = ContextColors.getColor(context, R.color.white)
    )
  }

  // Loads the icon shown for an icon pack entry.
  suspend fun IconPackInfo.loadDrawable(): Drawable? {
    // Every branch badges with the same user handle, so all entry icons match the current user's
    // profile.
    return withContext(Dispatchers.Default) {
      when (packageName) {
        "~reset~" -> {
          // Load reset icon
          val icon = createBadgedDrawable(
            context,
            ContextColors.getDrawable(
              context, R.drawable.ic_replay_24dp
            )
          )
          iconCache.badgeDrawable(icon, host.analytics2.myUserHandle)
        }
        "~none~" -> {
          // Load no icon drawable
          val icon = createBadgedDrawable(
            context,
            ContextColors.getDrawable(
              context, R.drawable.ic_block_white_24dp,
            )
          )
          iconCache.badgeDrawable(icon, host.analytics2.myUserHandle)
        }
        "~more~" -> {
          // Load get more icon
          val icon = createBadgedDrawable(
            context,
            ContextColors.getDrawable(context, R.drawable.ic_get_app_24dp)
          )
          iconCache.badgeDrawable(icon, host.analytics2.myUserHandle)
        }
        "~dots~" -> {
          // Load dots icon pack icon
          val packIcon = ContextColors.getDrawable(
            context, R.drawable.ic_dots_icon_pack
          )

          // Unlike the action entries, the dots icon gets no background colour, only a fixed scale
          // and a white tint.
          val icon = ScaledDrawable(
            host = context,
            base = packIcon,
            scale = 0.7878788f,
            tintColor = ContextColors.getColor(context, R.color.white)
          )
          iconCache.badgeDrawable(icon, host.analytics2.myUserHandle)
        }
        else -> {
          try {
            // Load application's icon from given package
            val icon = packageManager.getApplicationIcon(
              packageName
            )
            iconCache.badgeDrawable(icon, host.analytics2.myUserHandle)
          } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed yields a null icon instead of an exception.
            null
          }
        }
      }
    }
  }

  fun openIconPackDialog() {
    // Replaces the dialog that is already open rather than stacking a new one on top.
    host.dialogManager.replaceCurrent(
      SelectionDialog(
        host = host,
        builder = ItemListBuilder(this)
      )
    )
  }
}
