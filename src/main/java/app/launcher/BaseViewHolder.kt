package app.launcher

/** The view holder of the home list's tiles, under the short name the search items use. */
typealias BaseViewHolder = AppListAdapter2.BaseViewHolder
