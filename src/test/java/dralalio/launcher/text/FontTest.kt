package dralalio.launcher.text

import android.view.View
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
