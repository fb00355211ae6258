package dralalio.launcher.purchase

/**
 * Where the user opened the pro purchase screen from; logged as an analytics event.
 */
enum class PurchaseEntryPoint {
    /**
     * PurchaseFeature is an alias of this enum, so a constant added here is a feature too.
     */
    UNKNOWN,
    DETAILS,
    HSI_SETTINGS,
    BOTTOM_HSI,
    FEATURE_PREVIEW,
    SETTINGS
}
