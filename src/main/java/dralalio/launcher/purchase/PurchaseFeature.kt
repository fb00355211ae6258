package dralalio.launcher.purchase

/** The feature a purchase screen is opened from: the entry points the purchase analytics know. */
typealias PurchaseFeature = PurchaseEntryPoint
