package dralalio.launcher.purchase

/** The purchase state of the graph (FullCoreComponent.purchaseManager) is kept by [PurchaseStateStore]. */
typealias PurchaseModel = PurchaseStateStore
