package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.util.LinkOpener

class SettingsRootScreen(app: AppComponent) : BasePreference(app,
  "KEY_SCREEN_ROOT") {

  override val title: String? = null

  override fun createDescriptor(
      settings: SettingsViewModelProvider,
      pendingMove: ScreenNode.PendingMove
  ): ScreenNode = ScreenNode(settings, pendingMove, isRoot = true)

  private val featuresScreen = FeaturesScreen(app)
  private val lookScreen = LookSettingsScreen(app)
  private val communityScreen = CommunityPreferenceScreen(app)
  private val advancedScreen = AdvancedPreferenceScreen(app)
  override val children = listOf(
      featuresScreen,
      lookScreen,
      communityScreen,
      advancedScreen
  )

  override fun buildPreference(parent: ChildItem.PreferenceGroupBuilder): ChildItem {
    val r = ChildItem.PreferenceGroupBuilder(parent, key).apply {
      var title = context.getString(R.string.pref_title)
      if (!appCore.purchaseModel.purchaseState.isPro()) {
        title = context.buildTitle(
            R.string.concatenation_newline,
            prefixRes = R.string.free_version_name, text = title)
      }
      setTitle(title)
      setCommitEnabled(false)
    }
    featuresScreen.buildPreference(r)
    lookScreen.buildPreference(r)
    val firstStartTime = preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())
    // only shown to users whose first start was before 2021
    if (firstStartTime < 1609459199000 /* 2020-12-31 23:59:59 UTC */ && (flags["show_yearly_usage_stats"] != false)) {
      PreferenceItem("KEY_USAGE_STATS").apply {
        title = context.getString(R.string.pref_yearly_usage_stats, 2020)
        icon = R.drawable.ic_fireworks_24dp
        setClickListener(object : PreferenceItem.ClickListener {
          override fun onItemClick(item: PreferenceItem, event: SettingsAdapter.ClickEvent): Boolean {
            val view = event.view
            val factory = UsageDialogFactory(appCore)
            factory.showUsageStatsDialog()
            return false
          }
        })
      }.let(r::onPreferenceAdded)
    }
    PreferenceItem("KEY_NIAGARA_PRO").apply {
      val btn = appCore.purchaseModel.getPromoButton(forPreference = true, entryPoint = PurchaseEntryPoint.SETTINGS)
      title = btn.title
      subtitle = btn.subtitle
      icon = R.drawable.ic_niagara_outlined_with_spark
      setClickListener(ProPurchaseClickListener(btn))
    }.let(r::onPreferenceAdded)
    PreferenceItem("KEY_HELP").apply {
      titleRes = R.string.pref_category_help
      icon = R.drawable.ic_help_24dp
      setClickListener(object : PreferenceItem.ClickListener {
        override fun onItemClick(item: PreferenceItem, event: SettingsAdapter.ClickEvent): Boolean {
          appCore.analytics.logPrefTap("pref_help")
          LinkOpener.instance.openCustomTab(context, "https://help.example")
          return false
        }
      })
    }.let(r::onPreferenceAdded)
    communityScreen.buildPreference(r)
    advancedScreen.buildPreference(r)
    return r.build().also {
      parent.onPreferenceAdded(it)
    }
  }

  class ProPurchaseClickListener(
      private val promoButton: PurchaseModel.PromoButton
  ) : PreferenceItem.ClickListener {
    override fun onItemClick(item: PreferenceItem, event: SettingsAdapter.ClickEvent): Boolean {
      val view = event.view
      promoButton.onClick.onClick(view)
      return false
    }
  }

  companion object {

  }
}
