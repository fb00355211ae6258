/*
 * Builds the weather settings dialog by configuring an ActionDialog.Builder: a title, a checkable
 * toggle, a message with a learn-more link and an italic attribution line, and a custom content
 * view that previews the weather display. The enabled flag is read once from WeatherManager and
 * handed to both the checkbox and WeatherDialogBinder, so the toggle and the preview rows start
 * from the same state. The binder fills in the clock and date, starts a coroutine on the dialog's
 * scope that cycles through sample conditions, and wires the location and units rows only when
 * weather is enabled. The two nested callbacks hold the builder as owner to reach its settings:
 * one sets a bit in the host's dialog flags, the other saves the toggle and may prompt for
 * location.
 */
package app.launcher

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.LinkOpener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.core.content.edit
import weather.WeatherManager

/**
 * Used as a function value: the dialog code invokes it with a builder, and all of the setup
 * happens inside invoke.
 */
class HelpTextBuilder(private val settings: WeatherManager) : (ActionDialog.Builder) -> Unit {
    override fun invoke(builder: ActionDialog.Builder) {
        with(builder) {
            setTitle(R.string.pref_weather)
            setCheckable()

            // Message order is hint, space, learn-more link, blank line, then the attribution; the
            // three-argument append covers only the attribution text with the italic span.
            val spannable = SpannableStringBuilder().also {
                it.append(settings.context.getString(R.string.weather_forecast_hint))
                it.append(' ')
                LinkOpener.appendLearnMoreLink(
                    settings.context,
                    it,
                    "https://help.app-support.example/article/105-weather-widget"
                )
                it.append('\n')
                it.append('\n')
                it.append(
                    settings.context.getString(
                        R.string.powered_by_company,
                        settings.context.getString(R.string.open_weather)
                    ),
                    StyleSpan(Typeface.ITALIC),
                    0
                )
            }

            setMessage(spannable, true)

            // The binder captures this value at build time, so its rows reflect the setting as it
            // was when the dialog was built.
            val enabled = settings.isEnabled()
            setCheckbox(
                settings.host.purchaseManager,
                enabled,
                DialogFlagsCallback(this@HelpTextBuilder),
                SaveWeatherEnabledCallback(this@HelpTextBuilder)
            )

            setContent(R.layout.weather_dialog_content, WeatherDialogBinder(enabled))
        }
    }

    inner class WeatherDialogBinder(private val enabled: Boolean) : (ActionSheetDialog, View) -> Unit {
        override fun invoke(dialog: ActionSheetDialog, dialogContent: View) {
            val locationButton = dialogContent.findViewById<View>(R.id.location_button)
            val useMetricButton = dialogContent.findViewById<View>(R.id.use_metric_button)

            val atAGlanceView = dialogContent.findViewById<ViewGroup>(R.id.at_a_glance_view)
            val weatherIconView = atAGlanceView.findViewById<ImageView>(R.id.weather_icon)
            val weatherConditionView = atAGlanceView.findViewById<TextView>(R.id.weather_temperature)

            val clockSettings = settings.host.clockSettings()

            // The clock uses the launcher's regular font from its text editor, so the preview uses
            // that font rather than the TextView default.
            dialogContent.findViewById<TextView>(R.id.clock).also { clock ->
                clock.text = clockSettings.currentText()
                clock.typeface = dialog.launcher.textEditor.fontFamily.regular
            }

            dialogContent.findViewById<TextView>(R.id.date).also { date ->
                date.text = clockSettings.formatCurrentDate()
            }

            // Wrapping the glance view's context in the weather style theme makes the icons from
            // getIcon resolve their theme attributes against that style.
            val themeId = WeatherManager.getWeatherStyle(atAGlanceView.context)
            val themedContext = ContextThemeWrapper(atAGlanceView.context, themeId)

            val conditionList = settings.previewWeatherList()

            // Starting hidden lets the first fade-in after the initial pause show up as a visible
            // change.
            weatherIconView.visibility = View.INVISIBLE
            weatherConditionView.visibility = View.INVISIBLE

            // Cycles through the sample conditions, fading each one in and out
            dialog.coroutineScope.launch {
                // The loop ends only when the dialog's coroutine scope is cancelled, which delay
                // reacts to. After this 800 ms pause each condition takes 2400 ms (1600 shown, 800
                // hidden), so the third one appears at 800 + 2 × 2400 = 5600 ms.
                delay(800)

                var index = 0

                while (true) {
                    // The modulo wraps the index: with three conditions, indices 0 to 5 pick 0, 1,
                    // 2, 0, 1, 2. The list must not be empty, because % by zero throws
                    // ArithmeticException.
                    val conditions = conditionList[(index++) % conditionList.size]

                    // The transition is started before the visibility and content changes below,
                    // so those changes are animated.
                    Transitions.beginDelayedTransition(atAGlanceView, FadeTransition(1))

                    weatherIconView.visibility = View.VISIBLE
                    weatherConditionView.visibility = View.VISIBLE

                    weatherIconView.setImageDrawable(conditions.getIcon(themedContext))
                    weatherConditionView.text = conditions.temperature

                    delay(1600L)
                    Transitions.beginDelayedTransition(atAGlanceView, FadeTransition(2))

                    weatherIconView.visibility = View.INVISIBLE
                    weatherConditionView.visibility = View.INVISIBLE

                    delay(800L)
                }
            }

            if (enabled) {
                // findViewById checks the view's own id first, so this lookup on the row returns
                // the row itself.
                locationButton.findViewById<View>(R.id.location_button).also { button ->
                    button.findViewById<ImageView>(R.id.icon_image_view).also {
                        it.setImageDrawable(
                                DrawableLoader.getDrawable(
                                        button.context,
                                        R.drawable.ic_location_on_24dp
                                )
                        )
                    }

                    button.findViewById<TextView>(R.id.header_text_view).also {
                        it.text = button.context.getText(R.string.pref_weather_location)
                    }

                    button.findViewById<TextView>(R.id.content_text_view).also {
                        it.text = settings.getLocationSummary()
                    }

                    // A tap asks settings to start observing location changes.
                    button.setOnClickListener(ForwardClickListener())
                }

                useMetricButton.findViewById<View>(R.id.use_metric_button).also { button ->
                    button.findViewById<ImageView>(R.id.icon_image_view).also {
                        it.setImageDrawable(
                                DrawableLoader.getDrawable(
                                        button.context,
                                        R.drawable.ic_straighten_24dp
                                )
                        )
                    }

                    button.findViewById<TextView>(R.id.header_text_view).also {
                        it.text = button.context.getText(R.string.pref_weather_units)
                    }

                    button.findViewById<TextView>(R.id.content_text_view).also {
                        // The summary shows the metric or imperial label based on isMetricUnits at
                        // bind time.
                        it.text = button.context.getText(
                                if (settings.isMetricUnits) {
                                    R.string.weather_unit_metric
                                } else {
                                    R.string.weather_unit_imperial
                                }
                        )
                    }

                    // A tap opens the units dialog through settings.
                    button.setOnClickListener(CancelClickListener(dialog))
                }
            } else {
                // GONE removes both rows from the layout entirely, rather than only hiding them.
                locationButton.visibility = View.GONE
                useMetricButton.visibility = View.GONE
            }
        }

        inner class ForwardClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                settings.observeLocationChanges()
            }
        }

        inner class CancelClickListener(
                dialog: ActionSheetDialog
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                settings.showUnitsDialog()
            }

        }
    }

    // Moved from weather.WeatherManager's inner HelpTextBuilder
    class DialogFlagsCallback(private val owner: HelpTextBuilder) : (ActionSheetDialog) -> Unit {
        override fun invoke(dialog: ActionSheetDialog) {
            // Sets the bit with value 1024 on the host's dialog flags.
            owner.settings.host.dialogFlags.setFlags(1L shl 10)
        }
    }

    /**
     * Order matters here: the toggle is saved first, so it stays stored even if the location
     * prompt that may follow is dismissed. The prompt appears only when weather is turned on and
     * the location permission has not been granted.
     */
    class SaveWeatherEnabledCallback(private val owner: HelpTextBuilder) : (ActionSheetDialog, Boolean) -> Unit {
        override fun invoke(dialog: ActionSheetDialog, enabled: Boolean) {
            // The KTX edit block commits with apply by default, so the write is asynchronous.
            owner.settings.preferences.edit {
                putBoolean(WeatherManager.KEY_WEATHER_ENABLED, enabled)
            }

            if (enabled && !owner.settings.hasLocationPermission()) {
                owner.settings.showLocationDialog()
            }
        }
    }
}
