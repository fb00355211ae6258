package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontTest {

    @Test
    fun choosingTheSystemFontRecreatesHomeWithItsLabelsInThatTypeface() {
        installApp("com.example.notes", "Notes")
        val home = startHome()
        tap(home.findViewById(R.id.large_fab))
        waitUntil { rowWithText(home, "Notes") != null }
        val before = labelOf(home, "Notes").typeface
        val component = home.appComponent
        var shown: BaseActivity? = null
        component.appConfig.observe { shown = it.get() }

        component.editor.showFontPicker(component)
        waitUntil { viewWithText(home.window.decorView, "System") != null }
        tapText(home.window.decorView, "System")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the chooser applies the font after a short pause

        assertTrue(waitUntil { shown is HomeActivity && shown !== home })
        val again = shown as HomeActivity
        if (!again.window.decorView.isAttachedToWindow) ReflectionHelpers.callInstanceMethod<Any>(again, "makeVisible")
        // the recreated home comes back on the page it showed, the list of all apps
        if (!waitUntil { rowWithText(again, "Notes") != null }) tap(again.findViewById(R.id.large_fab))
        assertTrue(waitUntil { rowWithText(again, "Notes") != null })
        assertEquals(Typeface.DEFAULT, labelOf(again, "Notes").typeface)
        assertNotEquals(before, Typeface.DEFAULT)
    }

    private fun labelOf(home: HomeActivity, label: String): TextView = viewWithText(rowWithText(home, label)!!, label) as TextView

    @Test
    fun theProFontFamilyShowsTheProPromptWhileNotPurchased() {
        val home = startHome()
        val component = home.appComponent

        component.editor.showFontPicker(component)
        waitUntil { viewWithText(home.window.decorView, "Niagara Pro") != null }
        tapText(home.window.decorView, "Niagara Pro")

        val decor = home.window.decorView
        assertTrue(waitUntil { viewWithText(decor, home.getString(R.string.font_niagara_neo_summary)) != null })
        val promo = component.purchaseManager.getPromoButton(false, PurchaseEntryPoint.FEATURE_PREVIEW)
        assertTrue(home.findViewById<TextView>(R.id.button_positive).text.startsWith(promo.title))
        assertNull(viewWithText(decor, home.getString(R.string.font_apply)))
    }

    private fun viewWithText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    private fun tapText(root: View, text: String) {
        var view: View? = viewWithText(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }
}
