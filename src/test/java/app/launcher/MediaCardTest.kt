package app.launcher

import android.app.Notification
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.notification.PostedNotifications
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSessionManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCardTest {

    private val system = PostedNotifications()

    @After
    fun disconnect() = system.disconnect()

    @Test
    fun anActiveMediaSessionShowsTheMediaCardWithItsTitle() {
        installApp("com.example.player", "Player")
        val activity = startHome()
        system.connectListener()

        // the player's session plays a track, and its media notification is posted
        val session = MediaSession(context, "player")
        val controller = MediaController(context, session.sessionToken)
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue in Green")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Miles Davis")
            .build())
        system.post("com.example.player", 1, "Now playing", "Player") {
            setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
        }
        Shadow.extract<ShadowMediaSessionManager>(context.getSystemService(MediaSessionManager::class.java))
            .addController(controller)

        // home shows the media card with the track's title
        assertTrue(waitUntil { "Blue in Green" in texts(homeList(activity)) })
    }
}
