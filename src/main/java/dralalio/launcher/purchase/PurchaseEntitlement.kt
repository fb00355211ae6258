package dralalio.launcher.purchase

// The columns of the Purchase table: purchase_token, sku, purchase_time, order_id, jwt, flags
class PurchaseEntitlement(override val purchaseToken: String, val sku: String, override val purchaseTime: Long,
                          override val orderId: String, private val jwt: String?, private var flags: Int)
    :PurchaseInfo {

    fun getFlags(): Int {
        return flags
    }

    /**
     * The infix and binds tighter than ==, so each check reads as (mask and flags) == mask, a
     * single-bit test.
     */
    fun hasFlag1() = 0x1 and flags == 0x1
    fun hasFlag8() = 0x8 and flags == 0x8
    fun hasFlag16() = 0x10 and flags == 0x10
    fun hasFlag32() = 0x20 and flags == 0x20

    /**
     * Case-sensitive substring match: any SKU containing "test" anywhere counts.
     */
    fun isTestSku() = sku.contains("test")

    /**
     * Active needs purchase bit 0x1, no invalidation bit 0x10, and neither bit 0x80 nor a test
     * SKU.
     */
    fun isActive(): Boolean {
        return hasFlag1() && !hasFlag16() && !isTestOrFlag128()
    }

    fun isTestOrFlag128() = 0x80 and flags == 0x80 || isTestSku()

    override val orderId2: String get() = purchaseToken
    fun isAcknowledged(): Boolean = 0x2 and flags == 0x2
    fun getJwt(): String? = jwt

    // Appends the flags to the interface's default description
    override fun describe(): String {
        // With flags 0x11 this ends in "--F17", the decimal value.
        return "${super.describe()}--F$flags"
    }

    override fun toString(): String {
        // Shows only whether a JWT exists, never its content or the purchase token.
        return "PE(sku='$sku', jwtNotNull=${jwt != null}, flags=$flags)"
    }

    /** Bit 0x4: the purchase was restored from the purchase history rather than bought on this device. */
    fun hasFlag4() = 0x4 and flags == 0x4

    /** Invalidated (0x10) without a purchase (0x1), as a purchase refresh leaves every entry: a restore revives it. */
    val isRestorePending: Boolean
        get() = flags and 0x11 == 0x10

    /** Bought on this device, not a test: its purchase events go to the analytics. */
    val isTrackable: Boolean
        get() = !hasFlag4() && !isTestSku()

    /** The purchase server signed it in (it holds a JWT). */
    val isServerVerified: Boolean
        get() = jwt != null

    /** Active and verified by the purchase server. */
    val isValid: Boolean
        get() = isActive() && isServerVerified
}
