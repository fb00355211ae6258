/*
 * Checks how posted notifications show in the list of all apps when notification dots are on. A
 * notification's title appears in a row under its app and goes away when the notification is
 * removed. A low-importance notification gets no row. Each test opens home first and connects the
 * listener before posting.
 */
package dralalio.launcher.notification

import android.app.NotificationManager as SystemNotificationManager
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationsTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own set of posted
     * notifications.
     */
    private val system = PostedNotifications()

    /**
     * Disconnects the listener after each test, whatever the outcome.
     */
    @After
    fun disconnect() = system.disconnect()

    @Test
    fun aPostedNotificationShowsUnderItsAppAndGoesWhenRemoved() {
        installApp("com.example.chat", "Chat")
        val activity = system.openAllAppsWithDots()
        system.connectListener()

        val sbn = system.post("com.example.chat", 7, "Anna", "See you at eight")
        // a plain notification's row shows its title under the app's name
        assertTrue(waitUntil { system.shownUnder(activity, "Chat", "Anna") })

        system.remove(sbn)
        // The app's row must stay while the notification's title leaves the list.
        assertTrue(waitUntil { rowWithText(activity, "Chat") != null && "Anna" !in texts(homeList(activity)) })
    }

    @Test
    fun aLowImportanceNotificationGetsNoRowUnderItsApp() {
        installApp("com.example.chat", "Chat")
        installApp("com.example.news", "News")
        val activity = system.openAllAppsWithDots()
        system.connectListener()

        // Posted before Chat's notification. The check waits for Chat's row, then requires the
        // News title to be absent.
        system.post("com.example.news", 3, "Daily digest", "Ten stories", SystemNotificationManager.IMPORTANCE_LOW)
        system.post("com.example.chat", 7, "Anna", "See you at eight")
        assertTrue(waitUntil { system.shownUnder(activity, "Chat", "Anna") })
        assertTrue(rowWithText(activity, "News") != null && "Daily digest" !in texts(homeList(activity)))
    }
}
