package app.launcher

/** A home list row (home screen item) that handles the taps on it itself */
interface HsiClickHandler
