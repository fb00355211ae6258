package dralalio.launcher.purchase

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.savesystem.RemoteConfig
import app.launcher.FeatureFlags
import dralalio.launcher.purchase.TimeWindow

/**
 * Helper class for building [PromotionOffer] instances.
 */
internal class OfferBuilder(private val appContainer: CoreComponent,
                            private val offerCatalog: PurchaseStateStore) {

  private val context = appContainer.context

  /**
   * Remote configuration.
   */
  private val remoteConfig: RemoteConfig = appContainer.saveManager

  //
  // Welcome offer
  //

  /**
   * @return
   *   The active welcome [PromotionOffer] that ends at some time after [now], or `null` if there
   *   isn't one.
   */
  private fun buildWelcomeOffer(now: Long): PromotionOffer? {
    // Use the current time as the start and +24 hours as the end date if welcome offer debugging is
    // enabled
    val timeWindow: TimeWindow = if (FeatureFlags.isWelcomeDebug) {
      // 24 * 60 * 60 * 1000 is 86,400,000 ms, which still fits in an Int before it is added to the
      // Long now.
      TimeWindow(now, now + 24 * 60 * 60 * 1000)

    } else {

      // Do not show offer if it is over
      if (appContainer.preferences.getBoolean("dralalio.launcher.key.WELCOME_OFFER_OVER", false))
        // Once this flag is stored, the welcome offer is never built again outside debug mode.
        return null

      // Do not show offer if the remote config is not enabled
      if (remoteConfig.getBoolean("welcome_offer_enabled") != true)
        return null

      // Activate offer only if the remote timespan of the offer has not expired
      val timeWindowStart = appContainer.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", 0L)
      // A missing first start time gives a start of 0, so the window ends only span millis after
      // the epoch.
      val timeWindowSpan =
        remoteConfig.getLong("welcome_offer_time_span") ?: ONE_DAY
      TimeWindow(timeWindowStart, timeWindowStart + timeWindowSpan).also {

        // The expired window is stored as over, but a missing free access below is not stored, so
        // that check runs again on every call.
        if (!it.contains(now)) {
          // Mark the offer as over
          with(appContainer.preferences.edit()) {
            putBoolean("dralalio.launcher.key.WELCOME_OFFER_OVER", true)
            apply()
          }
          return null
        }

        // Do not show welcome offer if the user cannot sign up for pro offers
        if (!offerCatalog.getPurchaseState().freeAccess)
          return null
      }
    }

    // Fetch the SKU or fall back to hardcoded default
    val sku = remoteConfig.getString("welcome_offer_sku_sub_yearly")
      ?: "8.sub.pro.yearly"

    // Welcome offer is the yearly sub. Do not show trial free text
    return PromotionOffer(context, timeWindow,
      skus = PurchaseOffers(null, sku, null),
      messageId = R.string.purchase_pro_welcome_offer_message, messageIdIsNumDays = true)
  }

  //
  // Special offer
  //

  /**
   * @return
   *   The active special [PromotionOffer] that ends at some time after [now], or `null` if there
   *   isn't one.
   */
  private fun buildSpecialOffer(now: Long): PromotionOffer? {
    // Activate offer from a start date and end date using remote date integers
    val timeWindow = buildTimeWindow(now)
    // The window is checked first so that no SKU is looked up outside the offer period.
    if (!timeWindow.contains(now))
      return null

    // Fetch the SKUs
    val skuMonthly = remoteConfig.getString("special_offer_sku_sub_monthly")
    val skuYearly = remoteConfig.getString("special_offer_sku_sub_yearly")
    val skuLifetime = remoteConfig.getString("special_offer_iap_lifetime")

    // Don't show offer if the SKUs were not found in general
    if (skuMonthly == null && skuYearly == null && skuLifetime == null)
      return null

    // Fetch the special offer type
    val specialOfferType = remoteConfig.getLong("special_offer_type") ?: 0L

    // Compute the free trial text using the highest free trial day count among the SKUs
    val freeTrialDays =
      listOfNotNull(skuMonthly, skuYearly, skuLifetime)
        .mapNotNull(offerCatalog::getFreeTrialDays).maxByOrNull { it }
    // A null count (no SKU has trial days) or any count not listed here drops the whole offer.
    val freeTrialText = when (freeTrialDays) {
      30    -> R.string.sub_button_free_month_long
      // Both 60 and 61 days show as two months.
      60,61 -> R.string.sub_button_free_two_months_long
      14    -> R.string.sub_button_two_free_weeks_long
      else  -> return null
    }

    // When special offer type is 0, put trial free text into special offer descriptor text
    return if (specialOfferType == 0L) {
      // Only type 0 gives an offer; any other type returns null even inside a valid window.
      PromotionOffer(context, timeWindow, skus = PurchaseOffers(skuMonthly, skuYearly, skuLifetime),
        freeTrialText = joinStrings(context,
          R.string.concatenation_dot, R.string.purchase_special_offer, freeTrialText),
        messageIdIsNumDays = true)
    } else {
      null
    }
  }

  /**
   * @return
   *   The [TimeWindow] holding the special offer's start and end date.
   */
  private fun buildTimeWindow(now: Long): TimeWindow {
    // Use the current time as the start and +5 seconds as the end date if special offer debugging
    // is enabled
    return if (FeatureFlags.isTimeWindowDebug) {
      // The debug window lasts 5,000 ms, so the offer disappears after five seconds.
      TimeWindow(now, now + 5000L)

    // Fetch special offer start date and end dates from the remote config or fall back to hardcoded
    // defaults
    } else {
      // When both dates are missing, the window becomes TimeWindow(0, 0).
      val startDate = remoteConfig.getLong("special_offer_start_date") ?: 0L
      val endDate = remoteConfig.getLong("special_offer_end_date")     ?: 0L
      TimeWindow(startDate, endDate)
    }
  }

  /**
   * @return
   *    The active promotion offer or `null` if no offer is applicable.
   */
  fun findActiveOffer(): PromotionOffer? {
    // Offers only apply if pro features are visible
    val purchaseState = offerCatalog.getPurchaseState()
    if (!purchaseState.visible)
      return null

    // Build special or welcome offer depending on precedence here
    val now = System.currentTimeMillis()
    // The special offer wins. While it is active, the welcome offer is not built and its over flag
    // is not written.
    val specialOffer = buildSpecialOffer(now)
    val welcomeOffer = if (specialOffer == null) buildWelcomeOffer(now) else null

    // Ensure the offer contains SKUs that differ from the promo SKUs. Highlighted offers also
    // require free access
    return (specialOffer ?: welcomeOffer)?.takeIf {

      // A non-highlighted offer passes on the visible check above alone.
      when {
        // Do not show a highlighted offer if free access is restricted
        it.highlighted ->
          purchaseState.freeAccess

        else ->
          // The visible state was already checked above
          true
      }
    }?.takeIf {
      // Check whether at least one SKU differs from the promo SKUs
      val freeOffer = offerCatalog.getProSkus()
      (it.skus.monthly  != null && it.skus.monthly  != freeOffer.monthly ) ||
      (it.skus.yearly   != null && it.skus.yearly   != freeOffer.yearly  ) ||
      (it.skus.lifetime != null && it.skus.lifetime != freeOffer.lifetime)
    }
  }

  /**
   * ONE_DAY (86,400,000 ms) is the welcome span when the remote config has none.
   */
  companion object {

    /**
     * A day in millis.
     */
    private const val ONE_DAY = 1000L * 60 * 60 * 24
  }
}
