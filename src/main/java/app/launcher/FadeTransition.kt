package app.launcher

/** A fade transition; its mode is [androidx.transition.Fade.IN] (1) or [androidx.transition.Fade.OUT] (2). */
typealias FadeTransition = androidx.transition.Fade
