package dralalio.launcher.core

import dralalio.launcher.purchase.PurchaseEntitlement

/** The data read from the database at start-up (ComponentArgs.source), as the purchase model reads it. */
typealias LauncherState = LauncherData

/** The stored purchases, read at start-up. */
val LauncherData.entitlements: List<PurchaseEntitlement>
    get() = purchases
