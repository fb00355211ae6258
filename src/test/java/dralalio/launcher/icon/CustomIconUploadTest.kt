package dralalio.launcher.icon

import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.icon.IconTestSupport.centerColor
import dralalio.launcher.icon.IconTestSupport.chooseCustomIcon
import dralalio.launcher.icon.IconTestSupport.installPack
import dralalio.launcher.icon.IconTestSupport.openAllApps
import dralalio.launcher.icon.IconTestSupport.startWorkManager
import dralalio.launcher.ui.WallpaperManagerShadow
import dralalio.launcher.util.CustomIconUploadScheduler
import android.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.icons.CustomIconServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class, ResolvingLauncherAppsShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomIconUploadTest {

    /**
     * use closes the server even when an assertion fails.
     */
    @Test
    fun theUploadWorkerSendsTheChosenCustomIconsToTheServer() = CustomIconServer().start().use { server ->
        installApp("com.example.notes", "Notes")
        installPack("com.example.bluepack", "Blue Pack", mapOf("unused" to Color.BLUE))
        // Before home opens, so the upload work runs on a WorkManager that runs work in this
        // process.
        startWorkManager()
        val home = openAllApps("Notes")
        // a setting points the upload at the stand-in server; the user allows analytics (the launcher then turns
        // Firebase's collection on, which throws here where no Firebase app is set up: the choice is stored first)
        val preferences = home.appComponent.preferences
        preferences.edit().putString("dralalio.launcher.key.CUSTOM_ICONS_API_URL", server.url).commit()
        runCatching { preferences.edit().putBoolean("dralalio.launcher.key.ANALYTICS", true).commit() }
        chooseCustomIcon(home, "com.example.notes", "com.example.bluepack", "icon0")
        // The blue icon shows the choice was applied before the upload is queued.
        waitUntil { centerColor(home, "Notes") == Color.BLUE }

        // what the secret command "uploadicons" does instead of waiting for the 8 hours of the scheduled upload
        CustomIconUploadScheduler.enqueue(home, immediate = true)

        assertTrue(waitUntil { server.received.isNotEmpty() })
        // single() fails on a second request or a second icon: exactly one of each is expected.
        val icon = Json.parseToJsonElement(server.received.single()).jsonArray.single().jsonObject
        assertEquals("com.example.notes", icon["appPackageName"]!!.jsonPrimitive.content)
        // iconIPPN carries the pack's package name.
        assertEquals("com.example.bluepack", icon["iconIPPN"]!!.jsonPrimitive.content)
        assertEquals("icon0", icon["iconResourceName"]!!.jsonPrimitive.content)
    }
}
