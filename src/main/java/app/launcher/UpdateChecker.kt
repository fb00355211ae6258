/*
 * Decides which prompt rows the launcher offers through its analytics bus: one pending changelog
 * entry, a request to become the default home app, and an update notice. Changelog progress is
 * kept in preferences as the highest version code already handled. At startup, and after each
 * changelog action, showNextChangelog registers the lowest pending entry, or stores
 * APP_VERSION_CODE once none remain. The update need is recomputed from saveManager values and
 * fixed time cutoffs, at most once a day on the interval tick and again on every config change;
 * the bus then calls matches and resolve to build each ActionRow.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.savesystem.OnConfigUpdatedListener
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import app.launcher.addTaskFlags
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the resolver for SET_DEFAULT_LAUNCHER and UPDATE_LAUNCHER only; matches and resolve
 * throw SwitchCaseException for any other choice.
 */
class UpdateChecker(private val launcher: CoreComponent):
    ShortcutResolver, ScrollbarCallback, OnConfigUpdatedListener {

    companion object {
        /**
         * Also the default returned by getChangelogVersionCode, so with no stored code
         * showNextChangelog returns at once and shows no changelog.
         */
        private const val APP_VERSION_CODE = 453
    }

    private val context = launcher.context
    private val bus = launcher.analytics
    private val settings = launcher.saveManager

    //which versions to block
    private val blacklistedVersions: List<Int>?
        get() = settings.getIntList("blacklisted_versions")

    //minimum version code; older versions are forced to update
    private val minVersion: Long?
        get() = settings.getLong("min_version")

    /**
     * Cached result of isUpdateRequired, set by onInterval and onConfigUpdated and read by
     * showUpdateDialog and isUpdateAvailable; it stays false until the first recompute.
     */
    private var updateAvailable = false

    /**
     * Starting at 0 makes the first onInterval call run the daily check, because any current
     * wall-clock time exceeds 0 plus one day.
     */
    private var lastCheckTime = 0L

    /**
     * Listens to both config sources so that interval ticks and config updates reach this object.
     * With the flag on, progress is set to 452; no entry is above 452, so showNextChangelog then
     * stores 453 and nothing is shown.
     */
    init {
        launcher.appConfig.settings.addListener(this)
        settings.addListener(this)

        if(FeatureFlags.isEnabled){
            setChangelogVersionCode(452)
        }
        showNextChangelog()
    }

    /**
     * One changelog entry. It is eligible when its condition holds and its version is above the
     * stored progress, and createRow builds its row only when the bus resolves it.
     */
    inner class ChangelogItem(
        val version: Int,
        val condition: (CoreComponent) -> Boolean = { true },
        private val createRow: (ChangelogItem, ActionRow.ItemHost) -> ActionRow
    ): ShortcutResolver {

        override fun matches(choice: Choice): Boolean {
            require(choice == Choice.CHANGELOG)

            // Once onAction has stored this version, this returns false for the same item, because
            // version is no longer greater than the stored code.
            return condition(launcher) && version > getChangelogVersionCode()
        }

        fun registerChangelog() {
            launcher.analytics.register(Choice.CHANGELOG, this)
        }

        override fun resolve(choice: Choice, row: ActionRow.ItemHost): ActionRow {
            require(choice == Choice.CHANGELOG)

            return createRow(this, row)
        }

        // The version is stored before showNextChangelog runs, because that method filters on the
        // stored code; with the order reversed it would pick this same entry again.
        fun onAction(accepted: Boolean) {
            setChangelogVersionCode(version)
            registerChangelog()
            showNextChangelog()
            // For about half of the accepted actions, a one-shot listener shows the analytics
            // prompt on the next interval tick.
            if(accepted && Math.random() < .5) {
                //show the prompt on the next tick, then stop listening
                launcher.appConfig.settings.addListener(object : ScrollbarCallback {
                    override fun onUpdateAvailable() {}

                    override fun onInterval(currentTime: Long) {
                        launcher.analytics.showPrompt()
                        // Removing itself inside its own callback limits the prompt to a single
                        // tick.
                        launcher.appConfig.settings.removeListener(this)
                    }
                })
            }
        }
    }

    //register changelog dialogs, first match from lowest to highest version
    private fun createDialogItems(): List<ChangelogItem> = listOf(
        ChangelogItem(100, { true }) { item, host ->
            ActionRow(host, R.string.pref_changelog_font_update_title,
                labelRes = R.string.button_more, iconRes = R.drawable.ic_flare_24dp) { _, _ ->
                launcher.dialogManager.show {
                    title(R.string.pref_changelog_font_update_title)
                    content(R.layout.dialog_content_animation) { }
                    message(R.string.pref_changelog_font_update_message)
                    positiveButton(R.string.button_learn_more) { dialog, v ->
                        LinkOpener.openUrl(dialog.activity, "https://blog.example/p/font-update", v)
                        // Accepting counts only after the link has been handed to LinkOpener; the
                        // dismiss button records the entry with accepted set to false.
                        item.onAction(true)
                    }
                    negativeButton(R.string.button_dismiss) { _, _ ->
                        item.onAction(false)
                    }
                }
            }
        },
        ChangelogItem(420, { true }) { item, host ->
            ActionRow(host, R.string.changelog_new_year_update_title,
                labelRes = R.string.button_great, iconRes = R.drawable.ic_fireworks_24dp) { _, _ ->
                launcher.dialogManager.show {
                    title(R.string.changelog_new_year_update_title)
                    content(R.layout.dialog_content_animation) { }
                    message(R.string.changelog_new_year_update_message)
                    positiveButton(R.string.button_learn_more) { dialog, v ->
                        LinkOpener.openUrl(dialog.activity, "https://blog.example/p/new-year-update", v)
                        item.onAction(true)
                    }
                    negativeButton(R.string.button_dismiss) { _, _ ->
                        item.onAction(false)
                    }
                }
            }
        },
        ChangelogItem(439) { item, host ->
            ActionRow(host, R.string.changelog_release_title,
                labelRes = R.string.button_great, iconRes = R.drawable.ic_release_version_number_24dp) { _, _ ->
                launcher.dialogManager.show {
                    title(R.string.changelog_release_title)
                    message(R.string.changelog_release_message)
                    content(R.layout.dialog_content_animation) { }
                    positiveButton(R.string.purchase_pro_button_announcement) { dialog, v ->
                        LinkOpener.openUrl(dialog.activity, "https://blog.example/p/release", v)
                        item.onAction(true)
                    }
                    negativeButton(R.string.button_dismiss) { _, _ ->
                        item.onAction(false)
                    }
                }
            }
        },
        ChangelogItem(440, { settings.getBoolean("show_release_rate_prompt") != false }) { item, host ->
            ActionRow(host, R.string.changelog_release_rate_title,
                labelRes = R.string.button_more, iconRes = R.drawable.ic_round_star_border_24dp) { _, _ ->
                launcher.dialogManager.show {
                    // Entry 440 qualifies unless show_release_rate_prompt is explicitly false; a
                    // missing value compares as not false and counts as eligible.
                    title(R.string.changelog_release_rate_title)
                    message(R.string.changelog_release_rate_message)
                    positiveButton(R.string.pref_rate) { dialog, v ->
                        if(!launchStoreListing(v)){
                            ErrorReporter.showAppNotAvailable(dialog.activity)
                        }
                        item.onAction(true)
                    }
                    negativeButton(R.string.button_dismiss) { _, _ ->
                        item.onAction(false)
                    }
                }
            }
        },
        ChangelogItem(450, { true }) { item, host ->
            ActionRow(host, R.string.changelog_weather_update_2_title,
                labelRes = R.string.button_more, iconRes = R.drawable.ic_sun_24dp) { _, _ ->
                launcher.dialogManager.show {
                    title(R.string.changelog_weather_update_2_title)
                    message(R.string.changelog_weather_update_2_message)
                    content(R.layout.dialog_content_animation) { }
                    positiveButton(R.string.button_learn_more) { dialog, v ->
                        LinkOpener.openUrl(dialog.activity, "https://blog.example/p/weather-update", v)
                        // The weather feature's enabled state is passed as the accepted flag, so
                        // the follow-up prompt can only be scheduled when weather is on.
                        item.onAction(dialog.launcher.weather.isEnabled())
                    }
                    negativeButton(R.string.button_dismiss) { _, _ ->
                        item.onAction(false)
                    }
                }
            }
        },
    )

    /**
     * Registers at most one entry per call. For example, with stored code 420 and all conditions
     * true, the candidates are 439, 440 and 450, and 439 is registered. With stored code 450
     * nothing qualifies, so 453 is written and later calls return early.
     */
    private fun showNextChangelog() {
        val changelog = getChangelogVersionCode()
        // This skips building the dialog list once every changelog has been handled.
        if(changelog == APP_VERSION_CODE){
            return
        }
        createDialogItems()
            .filter { it.version > changelog && it.condition(launcher) }
            .minByOrNull { it.version }
            .also {
                //don't show changelogs again
                if(it == null){
                    setChangelogVersionCode(APP_VERSION_CODE)
                }else{
                    it.registerChangelog()
                }
            }
    }

    /**
     * Checks run in order and the first match wins: flag, global time cutoff, then minimum version
     * or the fallback cutoff, then the blacklist. For example, minVersion 460 gives 453 < 460, so
     * the result is true. With minVersion null and the time still before the fallback cutoff, the
     * check falls through to the blacklist, where [453] gives true and a null or empty list gives
     * false.
     */
    private fun isUpdateRequired(): Boolean {
        //flag override
        if(FeatureFlags.isForced){
            return true
        }
        val currentTime = System.currentTimeMillis()
        //after this time every version is forced to update
        if(currentTime > 1632241583269L){
            return true
        }
        val minVersion = minVersion
        if(minVersion == null){
            //no minimum version configured, fall back to a fixed date
            if(currentTime > 1624465583269L){
                return true
            }
        }else if(APP_VERSION_CODE < minVersion){
            return true
        }
        //blacklisted version
        val blacklisted = blacklistedVersions
        if(blacklisted.isNullOrEmpty()){
            return false
        }
        return blacklisted.contains(APP_VERSION_CODE)
    }

    /**
     * Both branches recompute from current state: the default-launcher row is offered only while
     * the launcher is not default and the prompt is not suppressed.
     */
    override fun matches(choice: Choice) = when(choice){
        Choice.SET_DEFAULT_LAUNCHER -> {
            !LauncherUtil.isDefaultLauncher(launcher.context) && !isLauncherPromptSuppressed()
        }
        Choice.UPDATE_LAUNCHER -> {
            isUpdateRequired()
        }
        else -> throw SwitchCaseException(choice)
    }

    /**
     * Ignores the currentTime argument and uses the wall clock, so a run happens only after more
     * than 86,400,000 ms since the last one. Every run re-requests the default-launcher row, but
     * UPDATE_LAUNCHER is registered only when an update is required.
     */
    override fun onInterval(currentTime: Long) {
        //check every 24h
        val now = System.currentTimeMillis()
        if(now > lastCheckTime + DateUtils.DAY_IN_MILLIS){
            lastCheckTime = now

            updateAvailable = isUpdateRequired()

            if(updateAvailable) {
                bus.register(Choice.UPDATE_LAUNCHER, this)
            }
            requestDefaultLauncher()
        }
    }

    /**
     * The first-start time defaults to now when unset, so a missing value always selects the
     * first-time wording.
     */
    override fun resolve(choice: Choice, row: ActionRow.ItemHost) = when(choice) {
        Choice.SET_DEFAULT_LAUNCHER -> {
            ActionRow(row, if(System.currentTimeMillis() - getFirstStartTime() < DateUtils.DAY_IN_MILLIS) {
                R.string.select_home_first_time
            }else{
                R.string.select_home_again
            }, labelRes = R.string.button_sure, iconRes = R.drawable.ic_home_24dp) { actionRow, v ->
                if(LauncherUtil.isDefaultLauncher(context)){
                    return@ActionRow
                }
                val component = row.core
                LauncherUtil.openHomeSettings(context, v)
                //check for up to 20 seconds whether the launcher became the default one
                component.launch {
                    // Polls 20 times with a one-second wait. After each wait the row's choice and
                    // action are registered again, and polling stops as soon as the launcher is
                    // detected as default.
                    for(i in 0..19){
                        if(LauncherUtil.isDefaultLauncher(context)){
                            return@launch
                        }
                        delay(1000)
                        //register the row again
                        component.analytics.register(actionRow.choice, actionRow.action)
                    }
                }
            }
        }
        Choice.UPDATE_LAUNCHER -> {
            ActionRow(row, R.string.update_prompt_title,
                labelRes = R.string.update_prompt_positive, iconRes = R.drawable.ic_get_app_24dp) { _, v ->
                openDownloadLink(v)
            }
        }
        else -> throw SwitchCaseException(choice)
    }

    /**
     * Registers UPDATE_LAUNCHER whatever the result; matches recomputes isUpdateRequired itself
     * instead of reading updateAvailable.
     */
    override fun onConfigUpdated() {
        updateAvailable = isUpdateRequired()
        bus.register(Choice.UPDATE_LAUNCHER, this)
    }

    /**
     * When no code is stored, APP_VERSION_CODE is returned, which marks every changelog as already
     * handled.
     */
    fun getChangelogVersionCode(): Int = launcher.preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", APP_VERSION_CODE)

    /**
     * Reading never stores anything; an unset value yields the current time on every call.
     */
    fun getFirstStartTime(): Long = launcher.preferences.getLong("dralalio.launcher.key.FIRST_START_TIME", System.currentTimeMillis())

    fun isLauncherPromptSuppressed(): Boolean = launcher.preferences.getBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", false)

    fun isUpdateAvailable(): Boolean {
        return updateAvailable
    }

    /**
     * The store listing is tried first. Otherwise the link saved in saveManager is opened in a
     * custom tab, with a built-in releases page when none is saved.
     */
    fun openDownloadLink(v: View?) {
        if(launchStoreListing(v)){
            return
        }
        val link = launcher.saveManager.getString("external_download_link")
            ?: "https://releases.example/app/releases"

        LinkOpener.openCustomTab(launcher.context, link)
    }

    fun requestDefaultLauncher() {
        bus.register(Choice.SET_DEFAULT_LAUNCHER, this)
    }

    fun setFirstStartTime(firstStartTime: Long) {
        launcher.preferences.edit {
            putLong("dralalio.launcher.key.FIRST_START_TIME", firstStartTime)
        }
    }

    /**
     * With no cached update, this returns false and shows no dialog.
     */
    fun showUpdateDialog(): Boolean {
        if(!updateAvailable) {
            return false
        }
        launcher.dialogManager.show {
            title(R.string.update_prompt_title)
        }
        return true
    }

    fun setLauncherPromptSuppressed(suppressed: Boolean) {
        launcher.preferences.edit {
            putBoolean("dralalio.launcher.key.SUPPRESS_SET_LAUNCHER_PROMPT", suppressed)
        }
    }

    fun setChangelogVersionCode(versionCode: Int) {
        launcher.preferences.edit {
            putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", versionCode)
        }
    }

    override fun onUpdateAvailable() {}

    /**
     * Queries the activities that can handle the market intent and pins the intent's component to
     * the first one whose package matches the store package name. It returns true once such an
     * activity is found, even if starting it fails, because failures are reported through
     * ErrorReporter. It returns false only when no activity matches, which lets callers fall back.
     */
    fun launchStoreListing(v: View?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dralalio.launcher")).addTaskFlags()

        context.packageManager.queryIntentActivities(intent, 0).forEach { info ->
            if(info.activityInfo.applicationInfo.packageName == "com.android.vending"){
                intent.component = info.activityInfo.run {
                    ComponentName(applicationInfo.packageName, name)
                }
                intent.withSettingsFragment()

                // A null view gives null source bounds, and the clip-reveal options then fall back
                // to the slide-in-from-bottom animation.
                intent.sourceBounds = v?.screenBounds
                val opts = ViewAnimations.makeClipRevealOptions(v) ?: ViewAnimations.makeSlideInBottomOptions(context)
                try {
                    context.startActivity(intent, opts)
                } catch(e: ActivityNotFoundException){
                    ErrorReporter.showShortcutError(context)
                } catch(e: Exception) {
                    ErrorReporter.reportUnknownError(context, e)
                }
                return true
            }
        }
        return false
    }
}
