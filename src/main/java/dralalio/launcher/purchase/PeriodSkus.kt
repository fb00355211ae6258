package dralalio.launcher.purchase

/**
 * One value per purchase period, e.g. the SKU of each pro plan.
 */
data class PeriodSkus<T>(val monthly: T, val yearly: T, val lifetime: T)

/**
 * SKUs of a promotion; an offer may leave a period out.
 */
typealias PurchaseOffers = PeriodSkus<String?>

/** The plan the purchase screen highlights and a quick purchase buys: the yearly subscription. */
val <T> PeriodSkus<T>.highlighted: T
    get() = yearly
