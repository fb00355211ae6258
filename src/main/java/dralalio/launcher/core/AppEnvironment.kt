package dralalio.launcher.core

/** Callers that take the launcher's environment take the component graph. */
typealias AppEnvironment = AppComponent
