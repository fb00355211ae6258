package dralalio.launcher.purchase

/**
 * Home-screen notifications the purchase model can post.
 */
enum class NotificationType {
    /**
     * Ordinals follow this declaration order; reordering changes them.
     */
    PURCHASE_FAILED,
    PURCHASE_VERIFIED,
    PRO_PROMOTION
}
