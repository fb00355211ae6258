package app.launcher

/** A sheet of the pro screen that slides in from the bottom. */
typealias BottomSheet = launcher.PurchaseSheet
