/*
 * Checks two media features of home under Robolectric. The first test builds a real MediaSession
 * whose controller gets a package, a title and a playing state through its shadow. It posts a
 * media notification for that session through PostedNotifications, registers the controller with
 * the media session manager, and records through a proxy binder the pause and play commands that
 * home's media card sends. The second test gives the user a pro purchase state, adds Tunes to the
 * recent feed and sends headset plug broadcasts, checking that Tunes and the music tutorial card
 * come and go with the headphones.
 */
package app.launcher

import android.app.Notification
import android.content.Intent
import android.widget.TextView
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.View
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.notification.PostedNotifications
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCardTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own
     * PostedNotifications.
     */
    private val system = PostedNotifications()

    /**
     * Runs after every test, even a failing one, so that no listener stays connected into the next
     * test.
     */
    @After
    fun disconnect() = system.disconnect()

    @Test
    fun anActiveMediaSessionShowsTheMediaCardWhosePlayButtonPausesAndResumesTheSession() {
        installApp("com.example.player", "Player")
        val activity = startHome()
        system.connectListener()

        val session = MediaSession(context, "player")
        val controller = MediaController(context, session.sessionToken)
        // The controller is given the same package as the notification posted below.
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue in Green").build())
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        // the session's side of the controller: the commands it receives
        val commands = mutableListOf<String>()
        // The controller sends its transport commands through mSessionBinder. Replacing it with a
        // proxy of ISessionController records the name of each play or pause call in commands, and
        // every call is answered with null.
        val binder = Class.forName("android.media.session.ISessionController")
        ReflectionHelpers.setField(controller, "mSessionBinder", java.lang.reflect.Proxy.newProxyInstance(
            binder.classLoader, arrayOf(binder)) { _, method, _ -> if (method.name == "play" || method.name == "pause") commands.add(method.name); null })
        // The notification's MediaStyle carries the session token, which links the posted
        // notification to this session.
        system.post("com.example.player", 1, "Now playing", "Player") {
            setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
        }
        // Adding the controller to the shadowed MediaSessionManager makes it one of the active
        // sessions that home can find.
        Shadow.extract<ShadowMediaSessionManager>(context.getSystemService(MediaSessionManager::class.java))
            .addController(controller)
        // home shows the media card with the track's title
        assertTrue(waitUntil { rowWithText(activity, "Blue in Green") != null })

        // play/pause while playing pauses the session; once paused, it plays again
        rowWithText(activity, "Blue in Green")!!.findViewById<View>(dralalio.launcher.R.id.action_play).performClick()
        // There is exactly one command so far: the tap while playing sent pause.
        assertEquals(listOf("pause"), commands)
        // The shadow delivers a paused state to the controller's callbacks, as the session would
        // after pausing.
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        // The condition holds at once; the call only gives the card a pass to take in the paused
        // state before the second tap.
        waitUntil { true }
        rowWithText(activity, "Blue in Green")!!.findViewById<View>(dralalio.launcher.R.id.action_play).performClick()
        assertEquals(listOf("pause", "play"), commands)
    }

    /**
     * A state at position 0 with normal playback speed 1.
     */
    private fun state(state: Int) = PlaybackState.Builder().setState(state, 0L, 1f).build()

    @Test
    fun withHeadphonesPluggedInTheChosenMusicAppIsSuggestedOnHome() {
        installApp("com.example.tunes", "Tunes")
        val activity = startHome()
        val component = activity.appComponent
        val list = homeList(activity)
        // first throws if no app matches, so the test waits for Tunes to be listed before taking
        // it.
        assertTrue(waitUntil { component.shareModel.apps.any { it.packageName == "com.example.tunes" } })
        val tunes = component.shareModel.apps.first { it.packageName == "com.example.tunes" }

        // a pro user chose Tunes as the music app (Settings, Features, "Music")
        component.purchaseManager.setPurchaseState(PurchaseFlags(hasProIap = true, hasProSub = false,
            autoRenewing = false, hasPending = false, noSubscription = true))
        // The pro state is set before Tunes joins the recent feed.
        component.feeds.recentFeed.add(tunes)
        waitUntil()
        // Without headphones, Tunes is not on home yet.
        assertFalse("Tunes" in texts(list))

        // the headphones are plugged in: Tunes shows on home, under the music tutorial card
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        assertTrue(waitUntil { "Tunes" in texts(list) })
        val tutorial = context.getString(dralalio.launcher.R.string.tutorial_music)
        val shown = texts(list)
        // indexOf gives -1 for a missing label, so this holds only when the tutorial is shown
        // above Tunes. For example, tutorial at 2 and Tunes at 3 passes because 2 is in 0 until 3.
        assertTrue(shown.indexOf(tutorial) in 0 until shown.indexOf("Tunes"))
        // with the music note after its label
        val label = rowWithText(activity, "Tunes")!!.findViewById<TextView>(dralalio.launcher.R.id.header_text_view)
        // Index 2 of the relative drawables is the end one, which follows the label in
        // left-to-right text.
        assertNotNull(label.compoundDrawablesRelative[2])

        // the tutorial's OK takes the card away; Tunes stays
        rowWithText(activity, tutorial)!!.performClick()
        assertTrue(waitUntil { tutorial !in texts(list) })
        // Dismissing the tutorial does not take Tunes off home.
        assertTrue("Tunes" in texts(list))

        // and unplugged, it goes away again
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // The plug broadcast's state extra is 1 when plugged in and 0 when unplugged.
        assertTrue(waitUntil { "Tunes" !in texts(list) })
    }
}
