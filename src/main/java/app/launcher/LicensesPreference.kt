package app.launcher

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

    override fun buildPreference(parentBuilder: ChildItem.PreferenceScreenBuilder): ChildItem {
        val screenKey = key
        val builder = ChildItem.PreferenceScreenBuilder(parentBuilder, screenKey)
        builder.setTitle(R.string.pref_licenses)
        builder.setCollapsible(true)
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
        val aosp = ExpandableTextPreference("license_aosp")
        aosp.titleRes = R.string.license_aosp
        aosp.summaryRes = R.string.license_aosp_author
        aosp.text = html
        builder.addScreen(aosp)
        val androidx = ExpandableTextPreference("license_androidx")
        androidx.titleRes = R.string.license_androidx
        androidx.summaryRes = R.string.license_androidx_author
        androidx.text = html
        builder.addScreen(androidx)
        val jwtDecode = ExpandableTextPreference("license_jwt_decode")
        jwtDecode.titleRes = R.string.license_jwt_decode
        jwtDecode.summaryRes = R.string.license_jwt_decode_author
        jwtDecode.text = Html.fromHtml(context.getString(R.string.license_mit_auth0))
        builder.addScreen(jwtDecode)
        val kotlin = ExpandableTextPreference("license_kotlin")
        kotlin.titleRes = R.string.license_kotlin
        kotlin.summaryRes = R.string.license_kotlin_author
        kotlin.text = html
        builder.addScreen(kotlin)
        val launcher3 = ExpandableTextPreference("license_launcher_3")
        launcher3.titleRes = R.string.license_launcher_3
        launcher3.summaryRes = R.string.license_launcher_3_author
        launcher3.text = html
        builder.addScreen(launcher3)
        val libsu = ExpandableTextPreference("license_libsu")
        libsu.titleRes = R.string.license_libsu
        libsu.summaryRes = R.string.license_libsu_author
        libsu.text = html
        builder.addScreen(libsu)
        val muzei = ExpandableTextPreference("license_muzei")
        muzei.titleRes = R.string.license_muzei
        muzei.summaryRes = R.string.license_muzei_author
        muzei.text = html
        builder.addScreen(muzei)
        val modernAndroidPreferences = ExpandableTextPreference("license_modern_android_preferences")
        modernAndroidPreferences.titleRes = R.string.license_modern_android_preferences
        modernAndroidPreferences.summaryRes = R.string.license_modern_android_preferences_author
        modernAndroidPreferences.text = html
        builder.addScreen(modernAndroidPreferences)
        val okHttp = ExpandableTextPreference("license_ok_http")
        okHttp.titleRes = R.string.license_ok_http
        okHttp.summaryRes = R.string.license_ok_http_author
        okHttp.text = html
        builder.addScreen(okHttp)
        val roundedImageView = ExpandableTextPreference("license_rounded_image_view")
        roundedImageView.titleRes = R.string.license_rounded_plaid
        roundedImageView.summaryRes = R.string.license_rounded_plaid_author
        roundedImageView.text = html
        builder.addScreen(roundedImageView)
        val plaid = ExpandableTextPreference("license_plaid")
        plaid.titleRes = R.string.license_rounded_image_view
        plaid.summaryRes = R.string.license_rounded_image_view_author
        plaid.text = html
        builder.addScreen(plaid)
        val timber = ExpandableTextPreference("license_timber")
        timber.titleRes = R.string.license_timber
        timber.summaryRes = R.string.license_timber_author
        timber.text = html
        builder.addScreen(timber)
        val screen = builder.build()
        parentBuilder.addScreen(screen)
        return screen
    }

    override fun getTitle(): String? = null
}
