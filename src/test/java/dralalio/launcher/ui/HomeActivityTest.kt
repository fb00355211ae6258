package dralalio.launcher.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import android.os.UserHandle
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
class HomeActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Installs an app with a launcher activity, as LauncherApps reports it. */
    private fun installApp(packageName: String) {
        val app = ApplicationInfo().apply { this.packageName = packageName; enabled = true }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            applicationInfo = app
            enabled = true
            exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = app
            activities = arrayOf(activity)
        })
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(UserHandle::class.java, Process.myUserHandle()))
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(internalClass, internal))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
    }

    @Test
    fun startsThroughBootAndListsTheInstalledApps() {
        installApp("com.example.notes")
        // LauncherApplication (the manifest's application) boots; the home activity's first use of the graph waits for it
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val component = activity.appComponent
        // the install watcher compares LauncherApps with the App table in the background
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (component.shareModel.apps.isNotEmpty()) break
            Thread.sleep(100)
        }

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // the boot's migration step stored the version of a fresh install
        assertEquals(453, component.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0))
        assertEquals(listOf("com.example.notes"), component.database.appRecordDao().getAll().map { it.packageName })
        assertEquals(1, component.shareModel.apps.size)
    }
}
