package app.launcher

import kotlinx.coroutines.flow.FlowCollector

/** The collector a sampled value flow hands its values to. */
typealias ThemeRecreator = FlowCollector<Any?>
