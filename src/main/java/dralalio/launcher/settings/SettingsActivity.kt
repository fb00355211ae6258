/*
 * Hosts the settings pages. onCreate themes the window and builds the first page from the view
 * model's currentSession. That page is wrapped in a SettingsScreen, and the activity then
 * registers itself as the view model's listener. navigateTo replaces the current SettingsScreen
 * with one built from a PendingMove. Back presses are offered to the base class first, then to the
 * current page, and only then reported to homeScreenManager. The view model from viewModels()
 * outlives configuration changes, so the listener set in onCreate is cleared in onDestroy.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.activity.viewModels

import de.Maxr1998.modernpreferences.PreferenceScreen
import app.launcher.SettingsScreen

import app.launcher.ThemingManager
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.BaseFragment

class SettingsActivity : BaseActivity(), SettingsViewModelProvider, IconSelectionListener {

  private val viewModel: SettingsViewModel by viewModels()
  private lateinit var settingsScreen: SettingsScreen
  override lateinit var container: ViewGroup

  override val sheetTab: SheetTab
    get() = SheetTab.SETTINGS

  override fun provideViewModel(): SettingsViewModel {
    return viewModel
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    BaseFragment.prepareActivity(this)

    super.onCreate(savedInstanceState)
    // The theme is set after super.onCreate but before setContentView, so the layout is inflated
    // with it.
    setTheme(appComponent.themeProvider().themeRes())
    setContentView(R.layout.settings_activity)
    // container is an overridden lateinit, so it must be assigned here before anything reads it.
    container = findViewById(R.id.dialog_root_view)

    val decorView = window.decorView
    // OR-ing keeps the flags already set and lets the layout extend behind the status bar.
    decorView.systemUiVisibility = decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    val stateStore = provideViewModel()
    val initialSection = stateStore.currentSession

    val screenBuilder = PreferenceScreen.Builder(this)
    val pageScope = initialSection.buildPreference(screenBuilder)

    // The first page is wrapped in the same PendingMove shape that navigateTo receives.
    val input = SettingsScreen.PendingMove(initialSection, pageScope)
    settingsScreen = initialSection.createDescriptor(this, input)

    initialSection.onBind()

    // The listener is registered last, so navigateTo can only be called once settingsScreen is
    // initialized.
    stateStore.setListener(this)
  }

  override fun handleBack(): Boolean {
    // Returns false only when neither the base class nor the current page consumed the press. Only
    // in that case is the home screen told that settings closed.
    return if (super.handleBack()) {
      true
    } else if (settingsScreen.performSectionAction()) {
      true
    } else {
      appComponent.homeScreenManager.onSettingsClosed()
      false
    }
  }

  override fun onStart() {
    super.onStart()

    val component = appComponent
    val purchaseState = component.purchaseStateStore()

    // refresh() runs before refreshSection(), so the page is redrawn after the purchase refresh
    // call.
    purchaseState.refresh()

    settingsScreen.refreshSection()
  }

  override fun onDestroy() {
    super.onDestroy()

    settingsScreen.animateOut()

    // Clearing the listener stops the longer-lived view model from holding the destroyed activity.
    provideViewModel().clearListener(this)
  }

  override fun finish() {
    super.finish()

    // Called after finish() so that this exit animation replaces the default one.
    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
  }

  override fun navigateTo(move: SettingsScreen.PendingMove) {
    // The outgoing screen animates out before it is replaced by one created from move.holder.
    settingsScreen.animateOut()

    settingsScreen = move.holder.createDescriptor(this, move)

    settingsScreen.animateIn()
  }
}

// The theme of the settings comes from the theming manager: black in place of dark gray when the user chose it
private fun AppComponent.themeProvider(): ThemingManager = lifecycleHelper

private fun ThemingManager.themeRes(): Int = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

// The purchase state the settings show (pro or not) is read again when they come to the front
private fun AppComponent.purchaseStateStore(): PurchaseStateStore = purchaseManager
