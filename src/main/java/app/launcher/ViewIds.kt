/*
 * Holds the resource id of the weather icon view.
 */
package app.launcher

import dralalio.launcher.R

object ViewIds {
    val WEATHER_ICON: Int = R.id.weather_icon
}
