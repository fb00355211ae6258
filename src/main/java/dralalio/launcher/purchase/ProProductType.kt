package dralalio.launcher.purchase

/**
 * Kind of pro product: a subscription or a one-time in-app purchase.
 */
enum class ProProductType {
    /**
     * PRO_SUB is the subscription; PRO_IAP is the one-time (lifetime) purchase.
     */
    PRO_SUB,
    PRO_IAP
}
