/*
 * Wraps a fixed intent in a list item that launches it through the shared launcher utility, using
 * the opening component's context.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.launcher.BlacklistEntry
import app.launcher.PlaceholderItem
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.LauncherUtil

// Item that starts the given intent when it is opened.
class LaunchIntentAction(
    component: AppComponent,
    private val intent: Intent,
) : PlaceholderItem(component, 10) {
    /**
     * Every instance starts on the same shared entry; only subclasses can reassign it.
     */
    override var scrollbar: ListItem = ListItem.sharedInstance
        protected set

    /**
     * The view, entry and bundle are ignored; only the stored intent matters.
     */
    override fun onOpen(component: AppComponent, view: View, item: BlacklistEntry, bundle: Bundle?) {
        LauncherUtil.startIntent(component.context, intent)
    }
}
