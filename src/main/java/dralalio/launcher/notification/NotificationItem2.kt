/*
 * Wraps a NotificationItem as a list entry of type NOTIFICATION. It forwards binding, taps, clicks
 * and item moves to that item, and to the launcher's toolbar controller and action router. The
 * identity and content checks used for list diffing delegate to the wrapped item: hasSameId uses
 * equivalence, while equals and hasSameStateAndPosition compare contents.
 */
package dralalio.launcher.notification

import android.view.View
import app.launcher.AppListAdapter2.ActionsNotificationViewHolder
import app.launcher.AppListAdapter2.BaseViewHolder
import app.launcher.FeatureFlags
import app.launcher.ItemActionListener
import app.launcher.ItemDefaults
import app.launcher.ItemType
import app.launcher.ListItemBase
import app.launcher.ObjectEquality
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.SdkVersionFlags

class NotificationItem2(
    launcher: AppComponent,
    val notification: NotificationItem,
    val group: NotificationStyler,
    override val kind: Int,
    private val isGroupHeader: Boolean,
    private val isExpanded: Boolean)
    : ListItemBase(launcher, 5, ItemDefaults.defaults.defaultIcon()) {

    init {
        level = if (notification.isClearable) 3 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationItem2) return false
        if (!super.equals(other)) return false
        return ObjectEquality.isEqual(notification, other.notification)
    }

    /**
     * Combines the parent hash with the notification's hash, matching the fields that equals
     * compares.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + notification.hashCode()
        return result
    }

    override fun hasSameId(other: ListItemBase): Boolean {
        if (this === other) return true
        if (other !is NotificationItem2) return false
        return notification.isEquivalentTo(other.notification)
    }

    override fun handleTap(holder: BaseViewHolder, v: View?): Boolean {
        // On Android 10 and later with the tap-to-expand flag, the tap is consumed after calling
        // getLeadingImage; otherwise this returns false.
        if (SdkVersionFlags.isAtLeastAndroid10 && FeatureFlags.flags.isTapToExpand()) {
            notification.getLeadingImage(v)
            return true
        }
        return false
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Scrolls the dialog to the original position only when the dismiss request succeeds.
        if (notification.requestDismiss(launcher, false)) {
            launcher.toolbarController.scrollDialogTo(fromPosition)
        }
    }

    override fun onItemClick(holder: BaseViewHolder, v: View) {
        // Group headers ignore clicks.
        if (isGroupHeader) {
            return
        }
        if (notification.shouldHandleClick(launcher, v)) {
            // Without an open dialog the click is dropped.
            val callerItem = launcher.toolbarController.getDialog() ?: return
            launcher.getActionRouter().handleAction(launcher, callerItem.args, this, notification)
        }
    }

    override fun bindHolder(holder: BaseViewHolder?) {
        // The holder must be an ActionsNotificationViewHolder; any other type, or null, makes the
        // cast throw.
        notification.bind(launcher, holder as ActionsNotificationViewHolder, isExpanded)
    }

    override fun itemType(): ItemType = ItemType.NOTIFICATION

    override fun hasSameStateAndPosition(other: ListItemBase): Boolean {
        // Throws IllegalArgumentException when compared with any other item type. A match needs
        // both duplicate content and equal action counts.
        require(other is NotificationItem2)
        return notification.isDuplicateOf(other.notification)
            && notification.hasSameActionCounts(other.notification)
    }
}
