/*
 * Holds compile-time switches the launcher reads. Every flag here is a constant false except the
 * three SDK checks, which mirror SdkVersionFlags, so code guarded by the others stays off.
 */
package app.launcher

import dralalio.launcher.util.SdkVersionFlags

/** Switches for features in development and for debugging; a release build has them all off. */
object FeatureFlags {
    /**
     * A flag read through isEnabled(); both instances below are built with false.
     */
    class Flag(private val enabled: Boolean) {
        fun isEnabled() = enabled
    }

    /**
     * Grouped switches; every one of them is false.
     */
    object flags {
        val isEnabled = false
        fun isTapToExpand() = false
        fun isBatchingEnabled() = false
        fun isShortWindow() = false
    }

    val materialMargins = Flag(false)
    val tabletLayout = Flag(false)

    val isAtLeastPie = SdkVersionFlags.isAtLeastPie
    fun isAtLeastNougat() = SdkVersionFlags.isAtLeastNougat
    /**
     * Inline reply follows the same Nougat check as isAtLeastNougat.
     */
    fun supportsInlineReply() = SdkVersionFlags.isAtLeastNougat

    val isRotationEnabled = false
    val isNotificationsPermissionRequired = false
    val isPinShortcutEnabled = false
    val isWelcomeDebug = false
    val isTimeWindowDebug = false
    val isEnabled = false
    val isForced = false
    /**
     * This is derived from flags.isBatchingEnabled(), so it is false too and changes only with
     * that function.
     */
    val isBatchLowPriorityEnabled = flags.isBatchingEnabled()
    val isLeisureEnabled = false

    fun isFeatureEnabled() = false
    fun isNotificationImagesEnabled() = false
    fun wallpaperEnabled() = false
    fun bootCheckSkipped() = false
    fun notificationsEnabled() = false
    fun purchaseCheckEnabled() = false
    fun isPreviewDisabled() = false
    fun isPreviewMode() = false
    fun isSlowLoading() = false
    fun isExtraSuggestionsEnabled() = false
    fun weatherEnabled() = false
    fun isRateEnabled() = false
    fun isCreditsEnabled() = false
    fun isFlagsFixed() = false
    fun isBundleFixed() = false
    fun usesLocalConditions() = false
    fun skipCacheLoad() = false
    fun isTestMode() = false
    fun useAnimatedContinue() = false
}
