package app.launcher

// A home screen row with actions of its own for taps on its views (not only opening its item).
interface ClickableItem
