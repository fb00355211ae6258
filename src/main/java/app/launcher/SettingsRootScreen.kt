/*
 * Builds the settings root as one preference screen: a title with the free-version prefix unless
 * the purchase state is pro, then the features and look subscreens, an optional usage-stats entry,
 * a pro promo entry, a help link, and the community and advanced subscreens. Each subscreen adds
 * its own entries into the root builder, so the call order in buildPreference sets the order on
 * screen. The finished screen is built, added to the parent builder and returned. Its descriptor
 * is created with isRoot set, so the logo stays visible.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.util.LinkOpener

class SettingsRootScreen(app: AppComponent) : BasePreference(app,
  "KEY_SCREEN_ROOT") {

  override val title: String? = null

  // The remote config's switches, read by name (null when not set)
  private val flags = object {
    operator fun get(key: String): Boolean? = saveManager.getBoolean(key)
  }

  // The settings view model lets go of the root when it is cleared
  fun cancel() = unregister()

  override fun createDescriptor(
      settings: SettingsViewModelProvider,
      pendingMove: SettingsScreen.PendingMove
  ): ScreenNode = ScreenNode(settings, pendingMove, isRoot = true)

  private val featuresScreen = FeaturesScreen(app)
  private val lookScreen = LookSettingsScreen(app)
  private val communityScreen = CommunityPreferenceScreen(app)
  private val advancedScreen = AdvancedPreferenceScreen(app)
  /**
   * Holds the same four instances that buildPreference fills in, so each child is built once per
   * root build.
   */
  override val children = listOf(
      featuresScreen,
      lookScreen,
      communityScreen,
      advancedScreen
  )

  override fun buildPreference(parent: PreferenceScreen.Builder): PreferenceScreen {
    val r = PreferenceScreen.Builder(parent, key).apply {
      var title = context.getString(R.string.pref_title)
      // The purchase state is read only while building, so the title keeps the prefix until the
      // screen is built again.
      if (!appCore.purchaseManager.purchaseState.isPro()) {
        title = context.buildTitle(
            R.string.concatenation_newline,
            prefixRes = R.string.free_version_name, text = title)
      }
      this.title = title
      setCommitEnabled(false)
    }
    featuresScreen.buildPreference(r)
    lookScreen.buildPreference(r)
    // With no stored first start, the current time is used, which is past the cutoff, so the entry
    // stays hidden.
    val firstStartTime = preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())
    // only shown to users whose first start was before 2021
    if (firstStartTime < 1609459199000 /* 2020-12-31 23:59:59 UTC */ && (flags["show_yearly_usage_stats"] != false)) {
      Preference("KEY_USAGE_STATS").apply {
        title = context.getString(R.string.pref_yearly_usage_stats, 2020)
        iconRes = R.drawable.ic_fireworks_24dp
        onClick(object : Preference.OnClickListener {
          override fun onClick(item: Preference, event: PreferencesAdapter.ViewHolder): Boolean {
            val view = event.root
            val factory = UsageDialogFactory(appCore)
            factory.showUsageStatsDialog()
            return false
          }
        })
      }.let(r::addPreference)
    }
    Preference("KEY_NIAGARA_PRO").apply {
      // The promo button is fetched once per build; its title, subtitle and click handler all come
      // from that single instance.
      val btn = appCore.purchaseManager.getPromoButton(true, PurchaseEntryPoint.SETTINGS)
      title = btn.title
      summary = btn.subtitle
      iconRes = R.drawable.ic_niagara_outlined_with_spark
      onClick(ProPurchaseClickListener(btn))
    }.let(r::addPreference)
    Preference("KEY_HELP").apply {
      titleRes = R.string.pref_category_help
      iconRes = R.drawable.ic_help_24dp
      onClick(object : Preference.OnClickListener {
        override fun onClick(item: Preference, event: PreferencesAdapter.ViewHolder): Boolean {
          appCore.analytics.logPrefTap("pref_help")
          LinkOpener.openCustomTab(context, "https://help.example")
          return false
        }
      })
    }.let(r::addPreference)
    communityScreen.buildPreference(r)
    advancedScreen.buildPreference(r)
    // The parent gets the built screen as a child, and the same screen is handed back to the
    // caller.
    return r.build().also {
      parent.addPreference(it)
    }
  }

  class ProPurchaseClickListener(
      private val promoButton: PurchaseStateStore.PromoButton
  ) : Preference.OnClickListener {
    /**
     * Hands the clicked row's root view to the promo button, which runs its own click handling.
     */
    override fun onClick(item: Preference, event: PreferencesAdapter.ViewHolder): Boolean {
      val view = event.root
      promoButton.onClick(view)
      return false
    }
  }

  companion object {

  }
}

/** The root screen of the settings shows the logo; the others leave it out. */
class ScreenNode(
    settings: SettingsViewModelProvider,
    pendingMove: SettingsScreen.PendingMove,
    isRoot: Boolean = false
) : SettingsScreen(settings, pendingMove, hideLogo = !isRoot)

/** The title under a prefix, put together by a two-argument format (e.g. R.string.concatenation_newline). */
private fun android.content.Context.buildTitle(formatRes: Int, prefixRes: Int, text: CharSequence): String =
    getString(formatRes, getText(prefixRes), text)
