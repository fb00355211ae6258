package dralalio.launcher.purchase

/**
 * Snapshot of the user's pro entitlements, computed from the verified purchases.
 */
data class PurchaseFlags(
    // Owns the lifetime (in-app) pro purchase
    val hasProIap: Boolean,
    // Has a pro subscription
    val hasProSub: Boolean,
    // A subscription renews automatically
    val autoRenewing: Boolean,
    // A purchase is pending (not yet paid or verified)
    val hasPending: Boolean,
    // No active pro subscription
    val noSubscription: Boolean
) {

    /** Pro features are unlocked. */
    val isPro: Boolean
        get() = hasProIap || hasProSub

    /** Pro features are unlocked. */
    val enabled: Boolean
        get() = isPro

    /** The user is on the free tier and may buy pro. */
    val freeAccess: Boolean
        get() = !isPro

    /** Purchase options are shown: there is something left to buy (lifetime owners have it all). */
    val visible: Boolean
        get() = !hasProIap

    /** The user has a pro subscription. */
    val isSubscribed: Boolean
        get() = hasProSub

    /** A free trial may be offered: no pro yet and no subscription. */
    val isTrialAvailable: Boolean
        get() = freeAccess && noSubscription && !hasPending


    /**
     * isUnlocked, isPurchased, isEnabled, active, isActive and isWeatherUnlocked all read isPro:
     * lifetime or subscription.
     */
    fun isUnlocked(): Boolean = isPro

    fun isPurchased(): Boolean = isPro

    /** Pro features are unlocked (the names other parts of the app read it by). */
    val isPremium: Boolean
        get() = isPro

    val isEnabled: Boolean
        get() = isPro

    val active: Boolean
        get() = isPro

    /** A promotion of pro is shown: the user has no pro yet. */
    val shouldShowPromo: Boolean
        get() = freeAccess

    /**
     * Renamed for the JVM because the isPro property's getter already has the JVM name isPro().
     * From Java this is isProUnlocked().
     */
    @JvmName("isProUnlocked")
    fun isPro(): Boolean = isPro

    fun isActive(): Boolean = isPro

    fun isWeatherUnlocked(): Boolean = isPro

    /** Media suggestions and the like are pro features: on for pro users. */
    fun getLifetime(): Boolean = isPro

    /** The pro placeholder is shown in place of a pro feature while pro is locked. */
    fun getShowPlaceholder(): Boolean = freeAccess

    /**
     * The same as isTrialAvailable, so it is also false while a purchase is pending, even with no
     * pro and no subscription.
     */
    fun isTrialEligible(): Boolean = isTrialAvailable
}
