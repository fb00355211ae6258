/*
 * Shows a bottom sheet of every app widget provider the widget host reports, grouped by package.
 * Tapping one asks the widget host to create that widget for the home widget place, then closes
 * the sheet. createModel supplies Sheet as the presenter, and Sheet fills its recycler with a
 * ProviderAdapter. That adapter hands the tapped provider back through its onPick callback.
 */
package app.launcher

import android.appwidget.AppWidgetProviderInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.RecyclerBottomSheet

/**
 * The page that picks the home screen widget: every installed widget, by app; the one picked
 * becomes the home widget (in place of the current one).
 */
class HomeWidgetPage : BaseModule() {

    override fun createModel(host: DialogHost): BaseDialogPresenter<HomeWidgetPage> = Sheet(host, this)

    override fun isCollapsible(): Boolean = true

    class Sheet(host: DialogHost, model: HomeWidgetPage) :
        RecyclerBottomSheet<HomeWidgetPage>(host, model, R.string.pref_custom_widget_replace) {

        init {
            val widgets = coreHost.widgetHost.getAllInstalledProviders()
            val packageManager = controller.packageManager
            // Providers of one app stay next to each other, ordered by package name. Within a
            // package they order by label, lowercased so case does not split them, and orEmpty
            // sorts a missing label as an empty string.
            val sorted = widgets.sortedWith(compareBy(
                { it.provider.packageName },
                { it.loadLabel(packageManager).orEmpty().lowercase() }
            ))
            // The request passes the home widget place as its options. The sheet is dismissed
            // right after the request is made, without waiting for the widget to be created.
            recyclerView.adapter = ProviderAdapter(sorted) { info ->
                coreHost.widgetHost.requestCreateWidget(info, options = coreHost.feeds.currentFeed)
                dismiss()
            }
        }
    }

    private class ProviderAdapter(
        private val providers: List<AppWidgetProviderInfo>,
        private val onPick: (AppWidgetProviderInfo) -> Unit
    ) : RecyclerView.Adapter<ProviderAdapter.Holder>() {

        override fun getItemCount(): Int = providers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.dialog_sheet_tile_no_selection_indicator, parent, false)
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val info = providers[position]
            val context = holder.itemView.context
            val packageManager = context.packageManager
            // loadIcon takes a density in dpi, so this uses densityDpi and not the float scale
            // factor.
            val density = context.resources.displayMetrics.densityDpi
            holder.icon.setImageDrawable(info.loadIcon(context, density))
            holder.title.text = info.loadLabel(packageManager)
            // The subtitle is the label of the app that owns the provider. If that lookup throws,
            // for example because the package is gone, the raw package name is shown instead, so
            // every row has a subtitle.
            holder.subtitle.text = try {
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(info.provider.packageName, 0)
                )
            } catch (e: Exception) {
                info.provider.packageName
            }
            // The listener is set again on each bind, so a recycled row always picks the provider
            // now at its position.
            holder.itemView.setOnClickListener { onPick(info) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.icon_image_view)
            val title: TextView = view.findViewById(R.id.header_text_view)
            val subtitle: TextView = view.findViewById(R.id.secondary_text_view)
        }
    }
}
