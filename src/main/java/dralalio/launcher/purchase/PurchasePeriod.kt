package dralalio.launcher.purchase

/**
 * Billing period of a pro SKU (the last part of `<index>.<sub|iap>.pro.<period>`).
 */
enum class PurchasePeriod {
    /**
     * MONTHLY and YEARLY are subscription periods. LIFETIME is the in-app purchase (the sub/iap
     * part of the SKU).
     */
    MONTHLY,
    YEARLY,
    LIFETIME
}
