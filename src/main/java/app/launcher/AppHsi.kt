package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.core.AppComponent

/** A home-screen row of one app, placed in a section of the home list at [index]. */
open class AppHsi(
    component: AppComponent,
    kind: Int,
    val sectionType: HomeSectionType,
    val index: Int,
    title: CharSequence?,
    icon: Drawable?,
) : AppRow(component, kind, title, icon)
