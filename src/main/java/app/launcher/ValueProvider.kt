package app.launcher

/** A lazily called supplier of a value: callers invoke it (`provider()`) or pass a lambda for it. */
typealias ValueProvider<T> = () -> T
