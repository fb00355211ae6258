package dralalio.launcher.purchase.ui

/** The pro screens take the component graph as their environment. */
typealias AppEnvironment = dralalio.launcher.core.AppComponent
