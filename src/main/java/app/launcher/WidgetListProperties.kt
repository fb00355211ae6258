package app.launcher

import kotlin.jvm.internal.PropertyReference0Impl

/** A read-only property of a widget cell, bound to the cell (like `cell::detailsLabel`). */
typealias StateValue = PropertyReference0Impl

/** A property of a widget cell whose value the list reads each time it binds (like `cell::cachedIcon`). */
typealias ObservableValue = PropertyReference0Impl
