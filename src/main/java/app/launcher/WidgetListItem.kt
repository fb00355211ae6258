/*
 * Presents a resizable widget cell as a list item tied to a host app entry. Each displayed
 * property is read live from a property object built around the cell at construction. The getters
 * cast each result, so a provider that returns another type, or null for label or isEnabled, fails
 * with an exception.
 */
package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent
import dralalio.launcher.widget.ResizableWidgetCell

class WidgetListItem(component: AppComponent, private val host: AppEntry, item: ResizableWidgetCell, index: Int) : ListItemBase(component, 20), ListItem {

    val item: ResizableWidgetCell

    private val labelProvider: StateValue = DetailsLabelProperty(item)

    private val badgeState: ObservableValue = CachedIconProperty(item)

    private val flagState: ObservableValue = CachedIconLoadedProperty(item)

    private val enabledProvider: StateValue = EnabledProperty(item)

    init {
        this.item = item
    }

    override val icon: Drawable? get() {
        return item.icon
    }

    override val isEnabled: Boolean get() {
        return enabledProvider.get() as Boolean
    }

    fun getHost(): AppEntry {
        return host
    }

    /**
     * Visibility is whatever the cell's cached-icon-loaded property reports at the moment of
     * reading.
     */
    override val isVisible: Boolean get() {
        return flagState.get() as Boolean
    }

    override val label: CharSequence get() {
        return labelProvider.get() as CharSequence
    }

    override val iconOverlay: Drawable? get() {
        return badgeState.get() as Drawable?
    }
}
