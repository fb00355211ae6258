package dralalio.launcher.ui

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
class HomeActivityTest {

    @Test
    fun startsTheLauncherThroughBootOnAFreshInstall() {
        // LauncherApplication (the manifest's application) boots; the home activity's first use of the graph waits for it
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val component = activity.appComponent
        // the boot's migration step stored the version of a fresh install
        assertEquals(453, component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0))
    }
}
