package app.launcher

// The listeners of the launcher's lifecycle and clock events (ActivityEventHub.callbacks).
typealias ListenerRegistry = ActivityEventHub.CallbackList
