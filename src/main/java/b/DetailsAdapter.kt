/*
 * Builds and runs the option list in a details dialog for one item: the home screen, an app, a
 * shortcut, a widget, a Sesame entry or a ButtonItemInfo. At construction the item's type picks a
 * builder that returns MenuItem rows. Rows whose action ordinal is above MORE are held back behind
 * a single MORE row until it is tapped. Rows live in a SortedList ordered by action ordinal, and
 * its callbacks drive the adapter's change notifications. Each view holder installs one click
 * listener when it is created; the listener finds its row by current position, runs the action,
 * and usually ends by calling onActionPerformed.
 */
package b

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SortedList
import app.launcher.*
import app.launcher.ItemViewType.*
import app.launcher.OptionType.*
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameShortcutInfo
import dralalio.launcher.shortcut.ShortcutInfo
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.PrimaryWidgetPreviewScreen
import dralalio.launcher.widget.WidgetDialogs
import dralalio.launcher.widget.WidgetItemInfo
import java.util.Collections

/**
 * When isHome is true, the home rows are built whatever type the dialog's item has.
 */
class DetailsAdapter(
    private val launcher: AppComponent,
    private val callback: DetailsDialog2,
    private val dialog: DetailsDialog,
    isHome: Boolean,
) : RecyclerView.Adapter<DetailsAdapter.ItemViewHolder>() {

    /**
     * Captured once; ActionItem defaults use it to load drawables and strings, and INSTALL uses it
     * to start activities.
     */
    private val context: Context = launcher.context
    /**
     * Created on first access, either in init when some rows are held back or in refreshItems. Its
     * id is drawn once, so the stable id of the MORE row never changes. It is a FixedMenuItem, so
     * isEnabled is true and taps reach the MORE branch.
     */
    private val moreItem: FixedMenuItem by lazy {
        FixedMenuItem(OptionType.MORE, ItemDefaults.instance.nextId(), DVT_MORE)
    }

    /**
     * Rows stay ordered by MenuItem.compareTo. Every insert, remove or move is forwarded to the
     * notify calls below, so changing items directly updates the list on screen.
     */
    private val items = SortedList(MenuItem::class.java, object : SortedList.Callback<MenuItem>() {
        override fun compare(a: MenuItem, b: MenuItem): Int = a.compareTo(b)
        // Identity is the id, so adding a row whose id is already present replaces that row
        // instead of duplicating it.
        override fun areItemsTheSame(a: MenuItem, b: MenuItem): Boolean = a.id == b.id
        // Returning false makes every such replacement report onChanged, so the row is rebound.
        override fun areContentsTheSame(a: MenuItem, b: MenuItem): Boolean = false

        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
    })

    /**
     * Filled once in init with the rows ordered after MORE. They stay off screen until
     * refreshItems adds them.
     */
    private val collapsedItems: List<MenuItem>
    /**
     * The init block below reads this, so it must stay declared above that block; initializers run
     * in textual order.
     */
    private val item: ListItem = dialog.getItem()
    /**
     * Created only on first use: by buildHomeItems when a promo is due, or by an OPEN_PRO_SCREEN
     * tap.
     */
    private val proInfo by lazy { launcher.purchaseManager.createPromoButton(true, PurchaseEntryPoint.DETAILS) }

    init {

        // getItemId returns each row's id as a stable id. This is set before any row is added and
        // before any observer attaches, as RecyclerView requires.
        setHasStableIds(true)

        // isHome wins over the item's type. Otherwise the first matching type picks the builder,
        // and any other type throws SwitchCaseException.
        val menuItems: List<MenuItem> = when {
            isHome -> buildHomeItems()
            item is AppShortcut -> buildAppItems()
            item is ShortcutInfo -> buildShortcutItems(item)
            item is WidgetItemInfo || item is PinnedWidgetInfo -> buildWidgetItems()
            item is SesameShortcutInfo -> buildSesameItems()
            item is SesameActionConfigInfo -> buildSesameItems()
            item is ButtonItemInfo -> buildButtonItems()
            else -> throw SwitchCaseException("wrong itemInfo type")
        }

        // Options ordered after MORE stay hidden until the list is expanded.
        val moreOrdinal = MORE.ordinal

        // Example: if MORE had ordinal 10, a row with ordinal 12 lands here and a row with ordinal
        // 4 shows at once. Only MORE itself has ordinal 10, and no builder adds MORE, so no built
        // row falls between the two filters.
        collapsedItems = menuItems.filterTo(ArrayList()) { it.action.ordinal > moreOrdinal }

        // With nothing to hold back, all rows show and the lazy MORE row is never created.
        if (collapsedItems.isEmpty()) {
            items.addAll(menuItems)
        } else {
            // The visible rows plus the MORE row. MORE sorts after them and before the held-back
            // rows because its ordinal lies between the two groups.
            items.addAll(menuItems.filterTo(ArrayList()) { it.action.ordinal < moreOrdinal }.apply {
                add(moreItem)
            })
        }
    }

    /**
     * Returns the ItemInfo that the actions work on: the dialog's item itself, or the inner item
     * of a PinnedWidgetInfo. Any other type throws. It reads dialog.getItem() on every call rather
     * than using the item field.
     */
    private fun getPrimaryItemInfo(): ItemInfo {
        return when (val my = dialog.getItem()) {
            is ItemInfo -> my
            is PinnedWidgetInfo -> my.item
            else -> throw SwitchCaseException(my.toString())
        }
    }

    /**
     * Both Sesame types get the same single row, SESAME_SHORTCUT_ADD.
     */
    private fun buildSesameItems() = listOf(createActionItem(SESAME_SHORTCUT_ADD))

    /**
     * A plain MenuItem, so isEnabled is false and taps on it are dropped. Each call draws a fresh
     * id.
     */
    private fun createDividerItem(): MenuItem {
        return MenuItem(EXPANDED_DIVIDER, ItemDefaults.instance.nextId(), DVT_DIVIDER)
    }

    /**
     * Runs when MORE is tapped. The divider and the held-back rows are sorted into place by
     * action, then the MORE row is removed. Nothing ever re-adds MORE, so the list expands only
     * once per adapter.
     */
    private fun refreshItems() {
        items.add(createDividerItem())
        items.addAll(collapsedItems)
        items.remove(moreItem)
    }

    /**
     * App rows come from addAppMenuItems, applied to the unwrapped primary item.
     */
    private fun buildAppItems(): ArrayList<MenuItem> {
        val list = ArrayList<MenuItem>()
        addAppMenuItems(getPrimaryItemInfo(), list)
        return list
    }

    /**
     * These three rows are built directly because createActionItem has no branch for their actions
     * and would throw.
     */
    private fun buildButtonItems(): ArrayList<MenuItem> {
        val list = ArrayList<MenuItem>()

        list += ActionItem(
            action = NIAGARA_BUTTON_TAP_ACTION,
            iconRes = R.drawable.ic_touch_app_24dp,
            titleRes = R.string.app_option_fab_tap_action
        )
        list += ActionItem(
            action = NIAGARA_BUTTON_SWIPE_UP_ACTION,
            iconRes = R.drawable.ic_arrow_upward_24dp,
            titleRes = R.string.app_option_fab_swipe_up_action
        )
        list += ActionItem(
            action = NIAGARA_BUTTON_ICON_TYPE,
            iconRes = R.drawable.ic_niagara_outlined,
            titleRes = R.string.app_option_fab_use_niagara_icon
        )

        return list
    }

    /**
     * Appends rows in any order, since the SortedList re-sorts them. An item whose isVisible is
     * false gets only install and remove rows. Otherwise the rows depend on the page type and on
     * which feeds match the item.
     */
    private fun addAppMenuItems(za: ItemInfo, list: MutableList<MenuItem>) {
        if (!za.isVisible) {
            list += createActionItem(INSTALL)
            list += createActionItem(REMOVE_UNINSTALLED)
            return
        }

        // dialog.controller gives the page type. On the two add pages, the method stops after the
        // uninstall and tip rows.
        val pageType = dialog.controller
        val feeds = launcher.feeds
        val isHomePage = pageType == PageType.HOME
        val isFavorite = feeds.pinnedFeed.matches(za)
        val isBlacklisted = feeds.widgetFeed.matches(za)
        val isSuggested = feeds.allFeed.matches(za)
        val isCallShortcut = (za as? ShortcutInfo)?.isCallAction == true
        val isAddPage = pageType == PageType.ADD_TO_FAVORITES || pageType == PageType.BLACKLIST_ADD

        // Only AppShortcut items get the uninstall or system-app row and the timestamp-bit tip.
        if (za is AppShortcut) {
            if (za.isSystemApp()) {
                // Text-only explanation row. visible is false, so isEnabled returns false and a
                // tap does nothing. DVT_SECONDARY_TEXT inflates an IconTextViewHolder, which the
                // bind cast in ActionItem needs.
                val item = ActionItem(
                    action = NO_UNINSTALL,
                    subtitleRes = R.string.app_options_system_app_explanation,
                    category = DVT_SECONDARY_TEXT,
                    visible = false
                )
                list += item
            } else {
                list += createActionItem(UNINSTALL)
            }

            // Added only when bit 0x4000 is set in timeStamp. Like the system-app row, it is shown
            // but cannot be tapped.
            if ((za.timeStamp and 0x4000L) == 0x4000L) {
                list += ActionItem(
                    action = CALENDAR_LAUNCH_TIP,
                    subtitleRes = R.string.pref_calendar_agenda_launch_tip_long,
                    category = DVT_SECONDARY_TEXT,
                    visible = false
                )
            }
        }
        if (isAddPage) return

        list += createActionItem(EDIT_ICON_OR_NAME)

        // Exactly one blacklist row is added. It is a remove row when widgetFeed already matches
        // the item, with the folder variant for call shortcuts. Otherwise it is the expanded add
        // on the home page for non-call items, and the plain add everywhere else.
        if (isBlacklisted) {
            list += createActionItem(if (isCallShortcut) BL_REMOVE_FOLDER else BL_REMOVE)
        } else if (isHomePage && !isCallShortcut) {
            list += createActionItem(EXPANDED_BL_ADD)
        } else {
            list += createActionItem(BL_ADD)
        }

        if (za is AppShortcut && za.hasAppUsageIntent()) {
            list += createActionItem(USAGE_STATS)
        }
        // At most one suggestions row is added. It depends first on allFeed and then, on the home
        // page for non-favorites only, on suggestedFeed.
        if (isSuggested) {
            list += createActionItem(SUGGESTIONS_ADD)
        } else if (isHomePage && !isFavorite && launcher.feeds.suggestedFeed.matches(za)) {
            list += createActionItem(SUGGESTIONS_REMOVE)
        }

        // Exactly one favorites row: edit when pinnedFeed matches, add-from-blacklist when
        // blacklisted, and plain add otherwise.
        if (isFavorite) {
            list += createActionItem(FAVORITES_EDIT)
        } else if (isBlacklisted) {
            list += createActionItem(FAVORITES_ADD_FROM_BLACKLIST)
        } else {
            list += createActionItem(FAVORITES_ADD)
        }

        // True only when recentFeed matches the item and the purchase state is pro.
        val isMediaApp = feeds.recentFeed.matches(za) && launcher.purchaseManager.purchaseState.isPro
        val l = (za as? AppShortcut)?.timeStamp ?: 0L
        // Example: a user with isMediaApp false and bit 0x10 clear gets MEDIA_EXPANDED, unchecked.
        // If the bit is set, the row is MEDIA_COLLAPSED, unchecked. A pro user whose app is in
        // recentFeed gets MEDIA_COLLAPSED, checked. Items that are not AppShortcut read 0, so the
        // bit is clear for them. The two actions have different ordinals, which decides whether
        // the row lands before or after MORE.
        if (!isMediaApp && (l and 0x10L) != 0x10L) {
            list += createSwitchItem(MEDIA_EXPANDED, false)
        } else {
            list += createSwitchItem(MEDIA_COLLAPSED, isMediaApp)
        }
    }

    /**
     * Runs before the switch view moves; z is the state the switch would take. For pro users, the
     * primary item is added to or removed from recentFeed and the method returns true, so the
     * caller toggles the view. Everyone else is sent to the pro screen and gets false, and the
     * switch stays as it was. Only the two media actions are handled; any other action throws.
     */
    private fun handleSwitchItem(r: MenuItem, z: Boolean): Boolean {
        return when (r.action) {
            MEDIA_EXPANDED, MEDIA_COLLAPSED -> {
                if (launcher.purchaseManager.purchaseState.isPro) {
                    if (z) {
                        launcher.feeds.recentFeed.add(getPrimaryItemInfo())
                    } else {
                        launcher.feeds.recentFeed.remove(getPrimaryItemInfo())
                    }
                    true
                } else {
                    launcher.purchaseManager.openPro(null, PurchaseEntryPoint.UNKNOWN)
                    false
                }
            }
            else -> throw SwitchCaseException(r.action)
        }
    }

    /**
     * Home rows: settings always, plus a promo row when the purchase state asks for one.
     */
    private fun buildHomeItems(): ArrayList<MenuItem> {
        val list = ArrayList<MenuItem>()

        // Settings item.
        list += createActionItem(OPEN_SETTINGS)

        // Pro item.
        if (launcher.purchaseManager.purchaseState.shouldShowPromo) {
            // Built directly because createActionItem has no OPEN_PRO_SCREEN branch. Reading title
            // here creates proInfo.
            list += ActionItem(
                action = OPEN_PRO_SCREEN,
                iconRes = R.drawable.ic_niagara_outlined_with_spark,
                title = proInfo.title,
                subtitle = proInfo.subtitle
            )
        }

        return list
    }

    /**
     * An available shortcut gets the app rows plus one removal row, which is the folder variant
     * for call actions. An unavailable shortcut gets only the add row.
     */
    private fun buildShortcutItems(w: ShortcutInfo): ArrayList<MenuItem> {
        val list = ArrayList<MenuItem>()
        if (w.isAvailable) {
            addAppMenuItems(getPrimaryItemInfo(), list)
            if (w.isCallAction) {
                list += createActionItem(FOLDER_REMOVE)
            } else {
                list += createActionItem(SHORTCUT_REMOVE)
            }
        } else {
            list += createActionItem(SHORTCUT_ADD)
        }
        return list
    }

    /**
     * The cast expects the unwrapped item to be a WidgetItemInfo and throws otherwise. With flag
     * 128 set, the resize, fill-screen and replace-clock rows are left out. Replace and remove are
     * always present.
     */
    private fun buildWidgetItems(): ArrayList<MenuItem> {
        val list = ArrayList<MenuItem>()
        val za = getPrimaryItemInfo()
        if (!(za as WidgetItemInfo).hasFlag(128)) {
            list += createActionItem(WIDGET_RESIZE)
            list += createActionItem(WIDGET_FILL_SCREEN)
            list += createActionItem(WIDGET_REPLACE_CLOCK)
        }
        list += createActionItem(WIDGET_REPLACE)
        list += createActionItem(WIDGET_REMOVE)
        return list
    }

    /**
     * Called once per holder from ItemViewHolder's init. A holder is rebound to many rows over
     * time, so the listener looks up its row at tap time instead of capturing one.
     */
    private fun bindClickListener(holder: ItemViewHolder, view: View) {
        view.setOnClickListener(View.OnClickListener { view ->
            val i = holder.adapterPosition
            if (i == RecyclerView.NO_POSITION) {
                return@OnClickListener
            }
            val r = items[i]
            // Dividers, rows created with visible false, and any plain MenuItem return false here,
            // so the tap does nothing.
            if (!r.isEnabled()) {
                return@OnClickListener
            }
            // Switch rows skip tap logging and the action switch. The view toggles only when
            // handleSwitchItem accepts the change, but onActionPerformed runs either way.
            if (holder is SwitchItemViewHolder) {
                val z = !holder.switchView.isChecked
                if (handleSwitchItem(r, z)) {
                    r.onClick(holder, view)
                }
            } else {
                // Logged before the action runs, for every non-switch row that passed the checks,
                // including branches that return early.
                launcher.backupManager2.logTap(r.action)
                // Branches ending in return@OnClickListener skip onActionPerformed: MORE expands
                // the list in place, and the others open another page or dialog. All other
                // branches fall through to it, and an action with no branch throws.
                when (r.action) {
                    DEFAULT_CLOCK -> {}
                    // Both add variants pin the primary item and then refresh the model.
                    FAVORITES_ADD, FAVORITES_ADD_FROM_BLACKLIST -> {
                        launcher.feeds.pinnedFeed.add(getPrimaryItemInfo())
                        launcher.modelManager.refresh()
                    }
                    FAVORITES_EDIT -> launcher.modelManager.openDefaultScreen()
                    SHORTCUT_ADD -> launcher.widgetManager.pinItem(getPrimaryItemInfo() as ShortcutInfo)
                    SESAME_SHORTCUT_ADD -> launcher.widgetManager.pinItem(getPrimaryItemInfo())
                    UNINSTALL, SHORTCUT_REMOVE, FOLDER_REMOVE -> getPrimaryItemInfo().onItemRemoved(launcher)
                    BL_ADD, EXPANDED_BL_ADD -> AppOptionsDialogs.showAppOptions(launcher, getPrimaryItemInfo())
                    BL_REMOVE, BL_REMOVE_FOLDER -> launcher.feeds.widgetFeed.remove(getPrimaryItemInfo())
                    USAGE_STATS -> (item as? AppShortcut)?.launchAppUsage(view)
                    SUGGESTIONS_REMOVE -> launcher.feeds.allFeed.add(getPrimaryItemInfo())
                    SUGGESTIONS_ADD -> launcher.feeds.allFeed.remove(getPrimaryItemInfo())
                    MORE -> {
                        refreshItems()
                        return@OnClickListener
                    }
                    WIDGET_REPLACE -> {
                        launcher.dialogManager.replaceCurrent(HomeWidgetPage())
                        return@OnClickListener
                    }
                    WIDGET_FILL_SCREEN -> {
                        WidgetDialogs.showFillScreenDialog(launcher, getPrimaryItemInfo() as WidgetItemInfo)
                        return@OnClickListener
                    }
                    WIDGET_REPLACE_CLOCK -> {
                        WidgetDialogs.showReplaceClockDialog(launcher)
                        return@OnClickListener
                    }
                    WIDGET_RESIZE -> {
                        // host is null when the dialog's item is not a PinnedWidgetInfo, and that
                        // null is passed on as is.
                        val za = (item as? PinnedWidgetInfo)?.getHost()
                        PrimaryWidgetPreviewScreen.launch(launcher, za)
                    }
                    WIDGET_REMOVE -> getPrimaryItemInfo().onItemRemoved(launcher)
                    INSTALL -> {
                        // Builds the launch intent for the container's package and takes source
                        // bounds from the tapped view. It prefers clip-reveal options from the
                        // view and falls back to slide-in-from-bottom when those are null.
                        val intent = AppFlagUtils.getLaunchIntent(context, getPrimaryItemInfo().container.packageName)
                        intent.addTaskFlags()
                        intent.sourceBounds = if (view != null) view.screenBounds else null
                        var bundle = ViewAnimations.makeClipRevealOptions(view)
                        if (bundle == null) {
                            bundle = ViewAnimations.makeSlideInBottomOptions(context)
                        }
                        // A missing activity shows the app-not-available message, and any other
                        // exception is reported, so a failed start does not escape the click
                        // handler.
                        try {
                            context.startActivity(intent, bundle)
                        } catch (e: ActivityNotFoundException) {
                            ErrorReporter.showAppNotAvailable(context)
                        } catch (e: Exception) {
                            ErrorReporter.reportUnknownError(context, e)
                        }
                    }
                    REMOVE_UNINSTALLED -> {
                        val packageUser = getPrimaryItemInfo().container
                        // A one-element list of the package name and the user that analytics2
                        // returns for the container's user is handed to HideItemRemover.
                        val ei = PackageChange(packageUser.packageName, launcher.analytics2.getUserFor(packageUser.user))
                        HideItemRemover(launcher, Collections.singletonList(ei))
                    }
                    OPEN_SETTINGS -> launcher.settingsNavigator.statusBarController.perform(StatusBarAction.LAUNCH_SETTINGS)
                    OPEN_PRO_SCREEN -> proInfo.onClick(view)
                    MOVE_HOME_WIDGET -> {
                        launcher.dialogManager.replaceCurrent(HomeWidgetPage())
                        return@OnClickListener
                    }
                    EDIT_ICON_OR_NAME -> {
                        launcher.dialogManager.show {
                            setTitle(R.string.app_options_edit_icon_or_name)
                            setSubtitle(R.string.app_options_edit_icon_or_name_explanation)
                            setButtonText(R.string.button_okay)
                            // Confirming opens a details dialog again at the current anchor for
                            // the same item, with false as the last argument.
                            setCheckedAction { _, _ ->
                                DetailsDialog.showAtPoint(launcher, dialog.getAnchor(), item, false)
                            }
                        }
                        return@OnClickListener
                    }
                    NIAGARA_BUTTON_TAP_ACTION -> {
                        launcher.modelManager.openKeyAction("dralalio.launcher.key.FAB_TAP_ACTION")
                    }
                    NIAGARA_BUTTON_SWIPE_UP_ACTION -> {
                        launcher.modelManager.openKeyAction("dralalio.launcher.key.FAB_SWIPE_ACTION")
                    }
                    NIAGARA_BUTTON_ICON_TYPE -> {
                        // The stored value defaults to 1 when unset. Only 2 starts the checkbox
                        // checked, and the listener writes back 2 for checked and 1 for unchecked.
                        val fabStatus = launcher.preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1)
                        val checkState = fabStatus == 2
                        launcher.dialogManager.show {
                            setTitle(R.string.app_option_fab_use_niagara_icon)
                            setCheckbox(launcher.purchaseManager, checkState,
                                listener = { _, checked -> launcher.preferences.edit().putInt("dralalio.launcher.key.FAB_ICON_TYPE", if (checked) 2 else 1).apply() })
                        }
                        return@OnClickListener
                    }
                    else -> throw SwitchCaseException(r.action)
                }
            }
            callback.onActionPerformed()
        })
    }

    /**
     * Only the two media actions can become switch rows; z is the initial checked state. Any other
     * action throws.
     */
    private fun createSwitchItem(bb: OptionType, z: Boolean): SwitchItem {
        return when (bb) {
            MEDIA_EXPANDED, MEDIA_COLLAPSED ->
                SwitchItem(bb, ItemDefaults.instance.nextId(), DVT_SWITCH,
                    ContextColors.getDrawable(context, R.drawable.ic_music_note_24dp), context.getText(R.string.app_options_music),
                    context.getText(R.string.app_options_music_summary), z)

            else -> throw SwitchCaseException(bb)
        }
    }

    /**
     * Maps each supported action to an icon and a title, with a subtitle for some. Every row gets
     * category DVT_DEFAULT and a fresh id from the ActionItem defaults. Any other action throws,
     * so the button, system-app, tip and promo rows must keep being built directly.
     */
    private fun createActionItem(bb: OptionType): MenuItem {
        return when (bb) {
            DEFAULT_CLOCK -> ActionItem(bb, iconRes = R.drawable.ic_clock_24dp, titleRes = R.string.app_options_default_clock)
            FAVORITES_ADD -> ActionItem(bb, iconRes = R.drawable.ic_round_star_border_24dp, titleRes = R.string.app_options_favorite)
            FAVORITES_EDIT -> ActionItem(bb, iconRes = R.drawable.ic_round_star_border_24dp, titleRes = R.string.app_options_edit_favorites)
            FAVORITES_ADD_FROM_BLACKLIST -> ActionItem(bb, iconRes = R.drawable.ic_round_star_border_24dp,
                titleRes = R.string.app_options_favorite, subtitleRes = R.string.app_options_favorite_from_blacklist_summary)
            BL_ADD, EXPANDED_BL_ADD -> ActionItem(bb, iconRes = R.drawable.ic_eye_crossed_24dp, titleRes = R.string.app_options_app_list_blacklist_add)
            BL_REMOVE -> ActionItem(bb, iconRes = R.drawable.ic_visibility_24dp, titleRes = R.string.app_options_blacklist_remove,
                subtitleRes = R.string.app_options_shortcut_add)
            SHORTCUT_ADD -> ActionItem(bb, iconRes = R.drawable.ic_alphabet_24dp, titleRes = R.string.app_options_shortcut_add)
            USAGE_STATS -> ActionItem(bb, iconRes = R.drawable.ic_hourglass_24dp, titleRes = R.string.app_options_show_usage_stats)
            UNINSTALL -> ActionItem(bb, iconRes = R.drawable.ic_delete_24dp, titleRes = R.string.app_options_uninstall)
            SUGGESTIONS_REMOVE -> ActionItem(bb, iconRes = R.drawable.ic_block_white_24dp,
                titleRes = R.string.app_options_suggestion_remove, subtitleRes = R.string.app_options_suggestion_remove_summary)
            SUGGESTIONS_ADD -> ActionItem(bb, iconRes = R.drawable.ic_done_24dp,
                titleRes = R.string.app_options_suggestions_add, subtitleRes = R.string.app_options_suggestions_add_summary_v2)
            MEDIA_EXPANDED, MEDIA_COLLAPSED -> ActionItem(bb, iconRes = R.drawable.ic_music_note_24dp, titleRes = R.string.app_options_music)
            WIDGET_REMOVE -> ActionItem(bb, iconRes = R.drawable.ic_clear_24dp, titleRes = R.string.app_options_widget_remove)
            WIDGET_REPLACE -> ActionItem(bb, iconRes = R.drawable.ic_widgets_24dp, titleRes = R.string.pref_custom_widget_replace)
            WIDGET_RESIZE -> ActionItem(bb, iconRes = R.drawable.ic_crop_24dp, titleRes = R.string.app_options_widget_resize)
            WIDGET_FILL_SCREEN -> ActionItem(bb, iconRes = R.drawable.ic_double_arrow_horizontal_24dp, titleRes = R.string.app_options_widget_fill_screen)
            WIDGET_REPLACE_CLOCK -> ActionItem(bb, iconRes = R.drawable.ic_autorenew_24dp, titleRes = R.string.widget_replace_clock)
            SESAME_SHORTCUT_ADD, BL_REMOVE_FOLDER -> ActionItem(bb, iconRes = R.drawable.ic_alphabet_24dp, titleRes = R.string.app_options_shortcut_add)
            SHORTCUT_REMOVE -> ActionItem(bb, iconRes = R.drawable.ic_delete_24dp, titleRes = R.string.app_options_shortcut_remove)
            FOLDER_REMOVE -> ActionItem(bb, iconRes = R.drawable.ic_delete_24dp, titleRes = R.string.folder_delete)
            INSTALL -> ActionItem(bb, iconRes = R.drawable.ic_get_app_24dp, titleRes = R.string.app_options_install)
            REMOVE_UNINSTALLED -> ActionItem(bb, iconRes = R.drawable.ic_clear_24dp, titleRes = R.string.app_options_remove)
            OPEN_SETTINGS -> ActionItem(bb, iconRes = R.drawable.settings_gear, titleRes = R.string.pref_title)
            MOVE_HOME_WIDGET -> ActionItem(bb, iconRes = R.drawable.ic_unfold_more_24dp, titleRes = R.string.pref_move_home_widget)
            EDIT_ICON_OR_NAME -> ActionItem(bb, iconRes = R.drawable.ic_brush_24dp, titleRes = R.string.app_options_edit_icon_or_name)

            else -> throw SwitchCaseException(bb)
        }
    }

    /**
     * The category's ordinal serves as the view type, and onCreateViewHolder maps it back through
     * values().
     */
    override fun getItemViewType(position: Int): Int = items[position].category.ordinal

    /**
     * Each row's id, drawn once from nextId, is the stable id RecyclerView uses to track the row
     * across inserts and moves.
     */
    override fun getItemId(position: Int): Long = items[position].id

    override fun onCreateViewHolder(group: ViewGroup, i: Int): ItemViewHolder {
        // The when has no else, so every ItemViewType needs a branch. DVT_DIVIDER and DVT_MORE get
        // a plain ItemViewHolder, so rows with those categories must not be ActionItems, whose
        // bind casts the holder.
        return when (ItemViewType.values()[i]) {
            DVT_DEFAULT -> IconTextViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.details_tile_default, group, false), this)
            DVT_DIVIDER -> ItemViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.details_tile_divider, group, false), this)
            DVT_SECONDARY_TEXT -> IconTextViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.details_tile_secondary, group, false), this)
            DVT_MORE -> ItemViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.details_tile_expand, group, false), this)
            DVT_SWITCH -> SwitchItemViewHolder(LayoutInflater.from(group.context)
                .inflate(R.layout.details_tile_switch, group, false), this)
        }
    }

    override fun getItemCount(): Int = items.size()

    /**
     * Binding is delegated to the row. A plain MenuItem binds nothing, so divider and MORE rows
     * need no views looked up.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, i: Int) = items[i].bind(holder)

    override fun onViewRecycled(holder: ItemViewHolder) {
        super.onViewRecycled(holder)
        // Stops any running animation so it does not carry over to the next row bound to this
        // view.
        holder.itemView.clearAnimation()
    }

    /**
     * Base row: category gives the view type and id the stable id. isEnabled is false unless a
     * subclass overrides it, so taps on a plain row are ignored.
     */
    open inner class MenuItem(val action: OptionType, val id: Long, val category: ItemViewType) : Comparable<MenuItem> {
        private var sortOrder = 0
        /**
         * Orders rows by action ordinal. Ties fall back to sortOrder, which nothing here changes
         * from 0, so rows with the same action compare equal and the SortedList tells them apart
         * by id.
         */
        override fun compareTo(other: MenuItem): Int {
            val i = action.compareTo(other.action)
            return if (i == 0) sortOrder - other.sortOrder else i
        }

        open fun isEnabled() = false
        open fun bind(holder: ViewHolder) {}
        open fun onClick(holder: ViewHolder, view: View) {}
    }

    /**
     * An enabled row with no binding of its own; used for MORE.
     */
    inner class FixedMenuItem(action: OptionType, id: Long, category: ItemViewType) : MenuItem(action, id, category) {
        private val enabled = true
        override fun isEnabled() = enabled
    }

    /**
     * Defaults are evaluated left to right. icon, title and subtitle are loaded from their
     * resource ids when those are non-zero and are null otherwise. Passing icon, title or subtitle
     * directly skips the lookup. visible doubles as the enabled state.
     */
    open inner class ActionItem(
        action: OptionType,
        @DrawableRes iconRes: Int = 0,
        icon: Drawable? = if (iconRes != 0) context.getDrawable(iconRes) else null,
        @StringRes titleRes: Int = 0,
        title: CharSequence? = if (titleRes != 0) context.getString(titleRes) else null,
        @StringRes subtitleRes: Int = 0,
        subtitle: CharSequence? = if (subtitleRes != 0) context.getString(subtitleRes) else null,
        id: Long = ItemDefaults.instance.nextId(),
        category: ItemViewType = DVT_DEFAULT,
        visible: Boolean = true,
    ) : MenuItem(action, id, category) {
        private val icon = icon
        private val title = title
        private val subtitle = subtitle

        private val visible = visible
        final override fun isEnabled() = visible

        /**
         * Casts to IconTextViewHolder, so the category must be DVT_DEFAULT, DVT_SECONDARY_TEXT or
         * DVT_SWITCH. Views missing from a layout are null and skipped.
         */
        override fun bind(holder: ViewHolder) {
            super.bind(holder)
            val m = holder as IconTextViewHolder
            m.iconView?.setImageDrawable(icon)
            m.titleView?.text = title
            val view2 = m.subtitleView
            if (view2 != null) {
                // A null or empty subtitle sets the view to GONE, so it takes no space. A
                // non-empty one sets it back to VISIBLE, which matters when a recycled view was
                // hidden for an earlier row.
                if (!subtitle.isNullOrEmpty()) {
                    view2.visibility = View.VISIBLE
                    view2.text = subtitle
                } else {
                    view2.visibility = View.GONE
                }
            }
        }
    }

    /**
     * An ActionItem whose drawable and texts arrive ready-made, so its resource ids stay 0.
     * checked sets the switch state at bind time.
     */
    inner class SwitchItem(action: OptionType,
        id: Long,
        category: ItemViewType,
        icon: Drawable?,
        title: CharSequence?,
        subtitle: CharSequence?,
        private val checked: Boolean,
    ) : ActionItem(action, icon = icon, title = title, subtitle = subtitle, id = id, category = category) {

        override fun bind(holder: ViewHolder) {
            super.bind(holder)
            (holder as SwitchItemViewHolder).switchView.isChecked = checked
        }

        /**
         * Reached only after handleSwitchItem returns true; it flips the switch view in place.
         */
        override fun onClick(holder: ViewHolder, view: View) {
            super.onClick(holder, view)
            (holder as SwitchItemViewHolder).switchView.toggle()
        }
    }

    /**
     * Installs the adapter's click listener once, at creation. Rebinding to another row needs no
     * new listener because the listener finds its row by position on each tap.
     */
    open class ItemViewHolder(view: View, adapter: DetailsAdapter) : ViewHolder(view) {
        init {
            adapter.bindClickListener(this, view)
        }
    }

    /**
     * Looked up once per holder. Each view is null when the inflated layout lacks that id, and
     * bind skips null views.
     */
    open class IconTextViewHolder(view: View, adapter: DetailsAdapter) : ItemViewHolder(view, adapter) {
        val iconView: ImageView? = view.findViewById<ImageView>(R.id.icon_image_view)
        val titleView: TextView? = view.findViewById<TextView>(R.id.header_text_view)
        val subtitleView: TextView? = view.findViewById<TextView>(R.id.content_text_view)
    }

    /**
     * Assigning the platform-typed lookup to a non-null property makes Kotlin throw at creation if
     * the switch layout has no compound_button.
     */
    class SwitchItemViewHolder(view: View, adapter: DetailsAdapter) : IconTextViewHolder(view, adapter) {
        val switchView: SwitchCompat = view.findViewById<SwitchCompat>(R.id.compound_button)
    }
}
