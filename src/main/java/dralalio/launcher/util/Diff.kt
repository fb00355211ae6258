package dralalio.launcher.util

/** The entries a change touched. */
typealias Diff<T> = List<T>
