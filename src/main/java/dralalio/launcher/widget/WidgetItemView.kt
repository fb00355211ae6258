/*
 * Inflates a widget-preview tile and fills it: bind puts a secondary icon and a content line into
 * views looked up here, and hands the title and preview image to the parent class; clearPreview
 * empties all of them.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.launcher.IconTextPreference
import app.launcher.ItemInfo2

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

internal class WidgetItemView(
    launcherComponent: AppComponent,
    itemInfo: ItemInfo2,
    viewGroup: ViewGroup
) : IconTextPreference(
    launcherComponent, itemInfo,
    LayoutInflater.from(viewGroup.context).inflate(
        R.layout.home_tile_widget_preview_primary, viewGroup, false
    ),
) {
    /**
     * Both lookups run once at construction, against the view inflated for the parent constructor.
     */
    private val icon: ImageView = itemView.findViewById(R.id.secondary_icon_image_view)

    private val contentTextView: TextView = itemView.findViewById(R.id.content_text_view)

    // The widget's preview image.
    val _preview: ImageView
        get() = iconImageView

    fun bind(
        title: CharSequence, variableText: CharSequence,
        appPreviewImage: Drawable?, secondaryIcon: Drawable?
    ) {
        icon.setImageDrawable(secondaryIcon)
        contentTextView.text = variableText
        // Title and preview image go through the inherited setter rather than being set directly
        // here.
        super.setTextAndIcon(title, appPreviewImage)
    }

    fun clearPreview() {
        icon.setImageDrawable(null)
        contentTextView.text = ""
        super.setTextAndIconValid("", null)
    }
}
