/*
 * Builds a nested licenses screen in the preferences library, with one expandable text entry per
 * bundled library showing a title, an author summary and a license body. The Apache 2.0 HTML is
 * parsed once into a single Spannable, and that same object becomes the body of every entry except
 * the JWT decoding one, which gets its own MIT text. The finished screen is added to the parent
 * builder and also returned, so the caller holds the same instance the parent already contains.
 */
package app.launcher

import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import de.Maxr1998.modernpreferences.preferences.ExpandableTextPreference

internal class LicensesPreference(launcherComponent: AppComponent)
    : BasePreference(launcherComponent, "KEY_LICENSES") {

    /**
     * Entries appear in the order of the addPreference calls below. parentBuilder must be the
     * builder of the screen that should list the licenses link.
     */
    override fun buildPreference(parentBuilder: PreferenceScreen.Builder): PreferenceScreen {
        val screenKey = key
        val builder = PreferenceScreen.Builder(parentBuilder, screenKey)
        builder.titleRes = R.string.pref_licenses
        builder.collapseIcon = (true)
        // SpannableString.valueOf wraps the Spanned returned by fromHtml so that setSpan can be
        // called on it. Because every Apache entry receives this one object, the centering span
        // set next applies to all of them.
        val html: Spannable = SpannableString.valueOf(
            Html.fromHtml(context.getString(R.string.license_apache_20))
        )
        // Center the first 70 characters of the shared Apache 2.0 text
        html.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            70,
            0
        )
        // Each entry gets its own fixed string key, and these keys should stay distinct within the
        // screen.
        val aosp = ExpandableTextPreference("license_aosp")
        aosp.titleRes = R.string.license_aosp
        aosp.summaryRes = R.string.license_aosp_author
        aosp.text = html
        builder.addPreference(aosp)
        val androidx = ExpandableTextPreference("license_androidx")
        androidx.titleRes = R.string.license_androidx
        androidx.summaryRes = R.string.license_androidx_author
        androidx.text = html
        builder.addPreference(androidx)
        val jwtDecode = ExpandableTextPreference("license_jwt_decode")
        jwtDecode.titleRes = R.string.license_jwt_decode
        jwtDecode.summaryRes = R.string.license_jwt_decode_author
        // The MIT text is parsed separately here, so it does not receive the centering span placed
        // on the shared Apache text.
        jwtDecode.text = Html.fromHtml(context.getString(R.string.license_mit_auth0))
        builder.addPreference(jwtDecode)
        val kotlin = ExpandableTextPreference("license_kotlin")
        kotlin.titleRes = R.string.license_kotlin
        kotlin.summaryRes = R.string.license_kotlin_author
        kotlin.text = html
        builder.addPreference(kotlin)
        val launcher3 = ExpandableTextPreference("license_launcher_3")
        launcher3.titleRes = R.string.license_launcher_3
        launcher3.summaryRes = R.string.license_launcher_3_author
        launcher3.text = html
        builder.addPreference(launcher3)
        val libsu = ExpandableTextPreference("license_libsu")
        libsu.titleRes = R.string.license_libsu
        libsu.summaryRes = R.string.license_libsu_author
        libsu.text = html
        builder.addPreference(libsu)
        val muzei = ExpandableTextPreference("license_muzei")
        muzei.titleRes = R.string.license_muzei
        muzei.summaryRes = R.string.license_muzei_author
        muzei.text = html
        builder.addPreference(muzei)
        val modernAndroidPreferences = ExpandableTextPreference("license_modern_android_preferences")
        modernAndroidPreferences.titleRes = R.string.license_modern_android_preferences
        modernAndroidPreferences.summaryRes = R.string.license_modern_android_preferences_author
        modernAndroidPreferences.text = html
        builder.addPreference(modernAndroidPreferences)
        val okHttp = ExpandableTextPreference("license_ok_http")
        okHttp.titleRes = R.string.license_ok_http
        okHttp.summaryRes = R.string.license_ok_http_author
        okHttp.text = html
        builder.addPreference(okHttp)
        val roundedImageView = ExpandableTextPreference("license_rounded_image_view")
        roundedImageView.titleRes = R.string.license_rounded_plaid
        roundedImageView.summaryRes = R.string.license_rounded_plaid_author
        roundedImageView.text = html
        builder.addPreference(roundedImageView)
        val plaid = ExpandableTextPreference("license_plaid")
        plaid.titleRes = R.string.license_rounded_image_view
        plaid.summaryRes = R.string.license_rounded_image_view_author
        plaid.text = html
        builder.addPreference(plaid)
        val timber = ExpandableTextPreference("license_timber")
        timber.titleRes = R.string.license_timber
        timber.summaryRes = R.string.license_timber_author
        timber.text = html
        builder.addPreference(timber)
        // The screen is built only after every entry has been added to the builder.
        val screen = builder.build()
        // The parent gets the built screen here, and the return hands the same object back to the
        // caller.
        parentBuilder.addPreference(screen)
        return screen
    }

    /**
     * The screen's heading comes from titleRes set on the builder above, while this property stays
     * null.
     */
    override val title: String? = null
}
