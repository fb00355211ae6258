package dralalio.launcher.purchase

/**
 * Developer switches that alter how purchases are evaluated; all off in normal use.
 */
object DebugSettings {

    /** Ignore a lifetime (in-app) pro purchase. */
    @Volatile
    var hideProIap: Boolean = false

    /** Ignore a pro subscription. */
    @Volatile
    var hideProSub: Boolean = false

    /** Act as if no subscription were active. */
    @Volatile
    var forceNoSubscription: Boolean = false

    /** Make purchase verification fail. */
    @Volatile
    var simulateVerificationError: Boolean = false
}
