/*
 * Keeps a Long bitmask of onboarding steps in preferences, where a set bit means the step is
 * handled, and turns each step into an ActionRow for the dialog list. Each named bit constant is
 * paired with its Choice in flagEntries, so findStep and flagOf can convert in both directions.
 * Every change goes through setFlag, which saves the mask and asks dialogs to refresh that step.
 * Visibility is decided by shouldShow, and the calendar and weather steps also depend on the
 * purchase state, so purchase changes refresh them.
 */
package app.launcher

import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SelectionModel
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.SwitchCaseException

class OnboardingFlags(private val appCore: CoreComponent, private val purchaseManager: PurchaseModel) :
        ShortcutResolver,
        PurchaseStateStore.PurchaseStateListener {

    private val prefs = appCore.preferences
    private val dialogs = appCore.analytics

    // A set bit marks the matching onboarding step as already handled
    private var flags = if (FeatureFlags.isFlagsFixed()) {
        DEFAULT_FLAGS
    } else {
        // With no stored value the default mask applies, but it is not written back until a real
        // change or saveFlags.
        prefs.getLong(PREF_ONBOARDING_FLAGS, DEFAULT_FLAGS)
    }

    /**
     * This must stay declared above init, because properties and init blocks run in order and
     * observeFlagChanges calls findStep, which reads this list. Each flag must be one bit and
     * appear once, since both lookups take the first match.
     */
    private val flagEntries = listOf(
            ONBOARDING_CALENDAR to Choice.PRO_ONBOARDING_CALENDAR,
            ONBOARDING_PRO_PROMOTION to Choice.PRO_PROMOTION,
            ONBOARDING_HIDE_APPS to Choice.HIDE_APPS_ONBOARDING,
            ONBOARDING_NOTIFICATION to Choice.NOTIFICATION_ONBOARDING,
            ONBOARDING_LEFT_ALPHABET to Choice.LEFT_ALPHABET_ONBOARDING,
            ONBOARDING_BUNDLE to Choice.ONBOARDING_BUNDLE,
            ONBOARDING_SEARCH_GESTURE_CHANGED to Choice.SEARCH_GESTURE_CHANGED,
            ONBOARDING_FAMILIARIZE to Choice.FAMILIARIZE_ONBOARDING,
            ONBOARDING_SHOW_SETTINGS to Choice.SETTINGS_ONBOARDING,
            ONBOARDING_PRO_WEATHER to Choice.PRO_ONBOARDING_WEATHER
    )

    init {
        observeFlagChanges()
        purchaseManager.addPurchaseListener(this, true)
    }

    /**
     * A call whose bits already match `on` writes and refreshes nothing. A multi-bit flag has no
     * entry, so findStep throws and the catch skips the refresh, but the mask is still saved.
     */
    private fun setFlag(flag: Long, on: Boolean) {
        val currentValue = (flags and flag) == flag
        if (currentValue == on) {
            return
        }
        flags = if (on) {
            flags or flag
        } else {
            flags and flag.inv()
        }

        prefs.edit { putLong(PREF_ONBOARDING_FLAGS, flags) }
        try {
            dialogs.refresh(findStep(flag), this)
        } catch (ignored: SwitchCaseException) {
        }
    }

    private fun observeFlagChanges() {
        purchaseManager.getPurchaseState().enabled

        // All steps in the mask are refreshed once at construction, but only if at least one of
        // them is still open. With 952, the bundle bit 64 is open (952 and 1016 gives 952), so
        // this runs.
        if ((flags and ONBOARDING_FLAGS_MASK) != ONBOARDING_FLAGS_MASK) {
            ONBOARDING_FLAGS_MASK.forEachBitSet {
                dialogs.refresh(findStep(it), this)
            }
        }
    }

    /**
     * The search gesture step is handled when HOME_SEARCH is off and open when it is on. Hide apps
     * follows purchasePending, left alphabet is reopened, and the last four are marked handled.
     * Only the bits that actually change trigger a refresh.
     */
    fun onInitialState(launcher: AppComponent) {
        setFlag(ONBOARDING_SEARCH_GESTURE_CHANGED, !prefs.getBoolean(HOME_SEARCH, false))
        setFlag(ONBOARDING_HIDE_APPS, launcher.shareModel.trial.purchasePending)
        setFlag(ONBOARDING_LEFT_ALPHABET, false)
        addFlag(ONBOARDING_BUNDLE)
        addFlag(ONBOARDING_NOTIFICATION)
        addFlag(ONBOARDING_SHOW_SETTINGS)
        addFlag(ONBOARDING_FAMILIARIZE)
    }

    /**
     * Rows that set their own bit on click end their step here, while calendar, weather, hide apps
     * and notification pass the click to action objects. PRO_PROMOTION has a flag entry but no
     * branch, so it reaches the else and throws.
     */
    override fun resolve(choice: Choice, parent: ActionRow.ItemHost): ActionRow = when (choice) {
        Choice.PRO_ONBOARDING_CALENDAR -> ActionRow(
                parent,
                R.string.pref_calendar_home_events_explanation,
                labelRes = R.string.button_more,
                iconRes = R.drawable.ic_event_24dp,
                onClick = CalendarAction
        )

        Choice.PRO_ONBOARDING_WEATHER -> ActionRow(
                parent,
                R.string.weather_enable_prompt,
                labelRes = R.string.button_show_me_how,
                iconRes = R.drawable.ic_sun_24dp,
                onClick = WeatherAction
        )

        Choice.HIDE_APPS_ONBOARDING -> ActionRow(
                parent,
                R.string.hide_apps_optimize_app_list,
                labelRes = R.string.button_sure,
                iconRes = R.drawable.ic_clean_up_24dp,
                onClick = HideAppsAction(parent)
        )

        Choice.NOTIFICATION_ONBOARDING -> ActionRow(
                parent,
                R.string.notification_onboarding_title,
                labelRes = R.string.button_enable,
                iconRes = R.drawable.ic_message_24dp,
                onClick = NotificationAction(parent)
        )

        // The click replaces the current dialog with the alphabet selection before marking the
        // step handled, after which shouldShow returns false for it.
        Choice.LEFT_ALPHABET_ONBOARDING -> ActionRow(
                parent,
                R.string.left_alphabet_onboarding_message,
                labelRes = R.string.button_okay,
                iconRes = R.drawable.ic_arrow_back_24dp,
                onClick = { _, _ ->
                    appCore.dialogManager.replaceCurrent(SelectionModel(OpenAlphabetAction))
                    addFlag(ONBOARDING_LEFT_ALPHABET)
                }
        )

        Choice.SEARCH_GESTURE_CHANGED -> ActionRow(
                parent,
                R.string.pref_search_gesture_change_message,
                labelRes = R.string.button_great,
                iconRes = R.drawable.ic_arrow_upward_24dp,
                onClick = { _, _ ->
                    addFlag(ONBOARDING_SEARCH_GESTURE_CHANGED)
                }
        )


        Choice.FAMILIARIZE_ONBOARDING -> ActionRow(
                parent,
                R.string.familiarize_onboarding_message,
                labelRes = R.string.button_alright,
                iconRes = R.drawable.ic_trending_up_24dp,
                onClick = { _, _ ->
                    addFlag(ONBOARDING_FAMILIARIZE)
                }
        )

        // The click opens settings through the same replaceCurrent path before marking the step
        // handled.
        Choice.SETTINGS_ONBOARDING -> ActionRow(
                parent,
                R.string.settings_onboarding_message,
                labelRes = R.string.button_great,
                iconRes = R.drawable.settings_gear,
                onClick = { _, _ ->
                    appCore.dialogManager.replaceCurrent(SelectionModel(OpenSettingsAction))
                    addFlag(ONBOARDING_SHOW_SETTINGS)
                }
        )

        // The bundle row marks itself handled, logs the event, and then reopens the bundle steps
        // chosen by the bundle preference.
        Choice.ONBOARDING_BUNDLE -> ActionRow(
                parent,
                R.string.onboarding_bundle,
                labelRes = R.string.button_show_me_how,
                iconRes = R.drawable.ic_light_bulb_24dp,
                onClick = { _, _ ->
                    addFlag(ONBOARDING_BUNDLE)
                    appCore.backupManager2.logEvent("onboarding_open_bundle")
                    val bundlePrefsFlags = if (FeatureFlags.isBundleFixed()) {
                        DEFAULT_BUNDLE_FLAGS
                    } else {
                        // The value is read from saveManager rather than prefs, and 56 is used
                        // when nothing is stored.
                        appCore.saveManager.getLong(KEY_ONBOARDING_BUNDLE) ?: FALLBACK_BUNDLE_FLAGS
                    }
                    // Steps that belong to the bundle are shown again
                    BUNDLE_FLAGS.forEachBitSet {
                        // This parses as (bundlePrefsFlags and it) == it, because infix `and`
                        // binds tighter than ==. Example: flags 952 become 1016 after addFlag(64),
                        // and with the fallback 56, clearing bits 8, 16 and 32 leaves 960.
                        val prefFlags = bundlePrefsFlags and it == it
                        if (prefFlags) {
                            setFlag(it, false)
                        }
                    }
                }
        )

        else -> throw SwitchCaseException(choice)
    }

    /**
     * Throws SwitchCaseException for a choice with no flag entry.
     */
    override fun matches(choice: Choice): Boolean = shouldShow(flagOf(choice))

    /**
     * Looks up a single-bit flag linearly. Any other value, such as 2 or a combined mask, throws
     * with the number as text.
     */
    fun findStep(flag: Long): Choice = flagEntries.find { it.first == flag }?.second ?: throw SwitchCaseException(
            flag.toString()
    )

    /**
     * This writes even when nothing changed, which setFlag never does on a no-op, so start uses it
     * to store the defaults.
     */
    fun saveFlags() {
        prefs.edit { putLong(PREF_ONBOARDING_FLAGS, flags) }
    }


    /**
     * The argument is not read. Each purchase change refreshes the calendar and weather steps, the
     * only bits in 0x401 (1 and 1024), whose visibility shouldShow ties to the enabled state.
     */
    override fun onPurchaseStateChanged(purchaseFlags: PurchaseFlags) {
        PERMISSION_FLAGS_MASK.forEachBitSet {
            dialogs.refresh(findStep(it), this)
        }
    }


    /**
     * Both tests group as (x and y) before the comparison. Example with flags 952: calendar (1) is
     * open but in the permission mask, so it shows only while enabled. Bundle (64) is open and
     * outside the mask, so it shows, and hide apps (8) is set, so it stays hidden.
     */
    fun shouldShow(flag: Long): Boolean {
        val notShownYet = flags and flag != flag
        val requiresPermission = (flag and PERMISSION_FLAGS_MASK != 0L)
        return notShownYet && (!requiresPermission || purchaseManager.getPurchaseState().enabled)
    }

    /** The first start: the default steps are kept as they are. */
    fun start() = saveFlags()

    /** The upgrade from before version 410: pro users need no weather prompt. */
    fun refresh(launcher: AppComponent) = enableWeatherIfPro(launcher)

    /** The upgrade from before version 450: the steps an existing user already knows are marked as handled. */
    fun markMigrated(launcher: AppComponent) = onInitialState(launcher)

    /**
     * The pro state comes from the given launcher's purchaseManager, not the constructor's, and
     * non-pro users keep the weather step open.
     */
    fun enableWeatherIfPro(launcher: AppComponent) {
        if (launcher.purchaseManager.getPurchaseState().isPro) {
            addFlag(ONBOARDING_PRO_WEATHER)
        }
    }

    /**
     * This is the reverse of findStep, and it throws for a choice that is not in flagEntries.
     */
    fun flagOf(choice: Choice): Long = flagEntries.firstOrNull { it.second == choice }?.first ?: throw SwitchCaseException(
            choice
    )


    fun addFlag(flag: Long) {
        setFlag(flag, true)
    }

    /**
     * Same as addFlag. A combined mask sets all its bits but skips the refresh, as setFlag
     * describes.
     */
    fun setFlags(flag: Long) = addFlag(flag)

    /** Whether the pro feature of [featureFlag] (a [Billing.Feature] flag) is unlocked: only pro unlocks it */
    fun isUnlocked(featureFlag: Long): Boolean = purchaseManager.getPurchaseState().isPro

    /** Opens the purchase screen for the pro feature of [featureFlag] */
    fun launchFeature(featureFlag: Long) =
            purchaseManager.openPurchaseScreen(null, dralalio.launcher.purchase.PurchaseEntryPoint.FEATURE_PREVIEW)

}

/**
 * HOME_SEARCH is only read here, and KEY_ONBOARDING_BUNDLE is stored through saveManager rather
 * than prefs.
 */
private const val PREF_ONBOARDING_FLAGS = "dralalio.launcher.key.ONBOARDING_FLAGS"
private const val HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
private const val KEY_ONBOARDING_BUNDLE = "onboarding_bundle_flags"

/**
 * 952 = 8+16+32+128+256+512, so hide apps, notification, left alphabet, search gesture,
 * familiarize and settings start handled, leaving calendar, promotion, bundle and weather open.
 */
private const val DEFAULT_FLAGS = 952L
/**
 * 1016 covers bits 8 through 512, the seven steps from hide apps to settings, while calendar,
 * promotion and weather lie outside it.
 */
private const val ONBOARDING_FLAGS_MASK = 1016L

// Steps that are only offered while the purchase state is enabled
private const val PERMISSION_FLAGS_MASK = 0x401L

/**
 * 824 = 8+16+32+256+512, the five steps the bundle can reopen, while the fallback 56 covers only
 * 8, 16 and 32.
 */
private const val BUNDLE_FLAGS = 824L
private const val DEFAULT_BUNDLE_FLAGS = 824L
private const val FALLBACK_BUNDLE_FLAGS = 56L

/**
 * Each step owns one distinct bit, and the masks above are sums of these bits.
 */
private const val ONBOARDING_CALENDAR = 1L
private const val ONBOARDING_PRO_PROMOTION = 4L
private const val ONBOARDING_HIDE_APPS = 8L
private const val ONBOARDING_NOTIFICATION = 16L
private const val ONBOARDING_LEFT_ALPHABET = 32L
private const val ONBOARDING_BUNDLE = 64L
private const val ONBOARDING_SEARCH_GESTURE_CHANGED = 128L
private const val ONBOARDING_FAMILIARIZE = 256L
private const val ONBOARDING_SHOW_SETTINGS = 512L
private const val ONBOARDING_PRO_WEATHER = 1024L
