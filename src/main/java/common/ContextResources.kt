package common

// Colours and drawables of the app's resources.
typealias ContextResources = app.launcher.ContextColors
