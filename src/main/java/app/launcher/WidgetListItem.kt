package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.widget.ResizableWidgetCell

class WidgetListItem(private val host: AppEntry, item: ResizableWidgetCell) : ListItem {

    val item: ResizableWidgetCell

    private val labelProvider: StateValue = DetailsLabelProperty(item)

    private val badgeState: ObservableValue = CachedIconProperty(item)

    private val flagState: ObservableValue = CachedIconLoadedProperty(item)

    private val enabledProvider: StateValue = EnabledProperty(item)

    init {
        this.item = item
    }

    override fun getIcon(): Drawable {
        return item.previewImageLandscape
    }

    override fun isPinned(): Boolean {
        return enabledProvider.get() as Boolean
    }

    fun getHost(): AppEntry {
        return host
    }

    override fun isFlagged(): Boolean {
        return flagState.get() as Boolean
    }

    override fun getTitle(): CharSequence {
        return labelProvider.get() as CharSequence
    }

    override fun getBadge(): Drawable? {
        return badgeState.get() as Drawable?
    }
}
