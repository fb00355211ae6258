package app.launcher

import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import de.Maxr1998.modernpreferences.preferences.cYLXYiQGpgOitR0

internal class LicensesPreference(launcherComponent: LauncherComponent)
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
        val aosp = cYLXYiQGpgOitR0("license_aosp")
        aosp.hMGfbX39MqfL(R.string.license_aosp)
        aosp.XePOX8ZnSA3jK3(R.string.license_aosp_author)
        aosp.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(aosp)
        val androidx = cYLXYiQGpgOitR0("license_androidx")
        androidx.hMGfbX39MqfL(R.string.license_androidx)
        androidx.XePOX8ZnSA3jK3(R.string.license_androidx_author)
        androidx.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(androidx)
        val jwtDecode = cYLXYiQGpgOitR0("license_jwt_decode")
        jwtDecode.hMGfbX39MqfL(R.string.license_jwt_decode)
        jwtDecode.XePOX8ZnSA3jK3(R.string.license_jwt_decode_author)
        jwtDecode.QGel7iwPN35kVmzrsR(Html.fromHtml(context.getString(R.string.license_mit_auth0)))
        builder.addScreen(jwtDecode)
        val kotlin = cYLXYiQGpgOitR0("license_kotlin")
        kotlin.hMGfbX39MqfL(R.string.license_kotlin)
        kotlin.XePOX8ZnSA3jK3(R.string.license_kotlin_author)
        kotlin.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(kotlin)
        val launcher3 = cYLXYiQGpgOitR0("license_launcher_3")
        launcher3.hMGfbX39MqfL(R.string.license_launcher_3)
        launcher3.XePOX8ZnSA3jK3(R.string.license_launcher_3_author)
        launcher3.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(launcher3)
        val libsu = cYLXYiQGpgOitR0("license_libsu")
        libsu.hMGfbX39MqfL(R.string.license_libsu)
        libsu.XePOX8ZnSA3jK3(R.string.license_libsu_author)
        libsu.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(libsu)
        val muzei = cYLXYiQGpgOitR0("license_muzei")
        muzei.hMGfbX39MqfL(R.string.license_muzei)
        muzei.XePOX8ZnSA3jK3(R.string.license_muzei_author)
        muzei.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(muzei)
        val modernAndroidPreferences = cYLXYiQGpgOitR0("license_modern_android_preferences")
        modernAndroidPreferences.hMGfbX39MqfL(R.string.license_modern_android_preferences)
        modernAndroidPreferences.XePOX8ZnSA3jK3(R.string.license_modern_android_preferences_author)
        modernAndroidPreferences.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(modernAndroidPreferences)
        val okHttp = cYLXYiQGpgOitR0("license_ok_http")
        okHttp.hMGfbX39MqfL(R.string.license_ok_http)
        okHttp.XePOX8ZnSA3jK3(R.string.license_ok_http_author)
        okHttp.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(okHttp)
        val roundedImageView = cYLXYiQGpgOitR0("license_rounded_image_view")
        roundedImageView.hMGfbX39MqfL(R.string.license_rounded_plaid)
        roundedImageView.XePOX8ZnSA3jK3(R.string.license_rounded_plaid_author)
        roundedImageView.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(roundedImageView)
        val plaid = cYLXYiQGpgOitR0("license_plaid")
        plaid.hMGfbX39MqfL(R.string.license_rounded_image_view)
        plaid.XePOX8ZnSA3jK3(R.string.license_rounded_image_view_author)
        plaid.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(plaid)
        val timber = cYLXYiQGpgOitR0("license_timber")
        timber.hMGfbX39MqfL(R.string.license_timber)
        timber.XePOX8ZnSA3jK3(R.string.license_timber_author)
        timber.QGel7iwPN35kVmzrsR(html)
        builder.addScreen(timber)
        val screen = builder.build()
        parentBuilder.addScreen(screen)
        return screen
    }

    override fun getTitle(): String? = null
}
