/*
 * Checks that picking a theme in the theme dialog recreates home in that theme. A @Before step
 * empties AppCompat's static set of active delegates, so only this test's home is recreated. The
 * test then opens the dialog, taps an option found by its visible text, and follows the new
 * activity through the appConfig observer. Dark is checked by night mode; Black is also checked by
 * the theme resource stored in the activity.
 */
package app.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.appcompat.app.AppCompatDelegate
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {

    /**
     * The activities of the earlier tests of this JVM were never destroyed: AppCompat still counts them among its
     * active delegates, and the night-mode change would recreate them too, detaching windows whose frames (and
     * sync barriers) went with their tests. This test's home is the only activity the theme change is for.
     */
    @Before
    fun forgetTheEarlierTestsActivities() {
        // The delegate set is cleared while holding AppCompat's own lock object for it, so the
        // clear cannot interleave with AppCompat adding or removing a delegate.
        val lock = ReflectionHelpers.getStaticField<Any>(AppCompatDelegate::class.java, "sActivityDelegatesLock")
        synchronized(lock) {
            ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        }
    }

    @Test
    fun choosingTheDarkThenTheBlackThemeRecreatesHomeInIt() {
        val home = startHome()
        val component = home.appComponent
        var shown: BaseActivity? = null
        // shown holds the latest activity the observer reports, which is how the test finds the
        // recreated home.
        component.appConfig.observe { shown = it.get() }

        component.purchaseState.showThemeDialog(WeakReference(home))
        waitUntil { viewWithText(home.window.decorView, "Dark") != null }
        tapText(home.window.decorView, "Dark")

        // The recreated home is a new instance, so the identity check (!==) tells recreation apart
        // from the old home still being reported.
        assertTrue(waitUntil { shown is HomeActivity && shown !== home })
        val dark = shown as HomeActivity
        assertTrue(ThemingManager.isNightMode(dark))

        component.purchaseState.showThemeDialog(WeakReference(dark))
        waitUntil { viewWithText(dark.window.decorView, "Black") != null }
        tapText(dark.window.decorView, "Black")

        assertTrue(waitUntil { shown is HomeActivity && shown !== dark })
        val black = shown as HomeActivity
        assertTrue(ThemingManager.isNightMode(black))
        // Night mode alone does not tell Black from Dark, so the style resource recorded in the
        // activity's mThemeResource field is compared.
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_Black, ReflectionHelpers.getField<Int>(black, "mThemeResource"))
    }

    private fun viewWithText(view: View, text: String): View? = when {
        // Invisible subtrees are skipped, so a hidden view with the same label does not match.
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    private fun tapText(root: View, text: String) {
        var view: View? = viewWithText(root, text)
        // The matching text view may not be clickable itself, so the walk climbs to the first
        // clickable ancestor; if there is none, view is null and the !! fails the test.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }
}
