/*
 * Robolectric tests of an app's notification popup. Each test installs a chat app and posts a
 * notification that has a RemoteInput reply action. It then opens the popup from that
 * notification's row in the home list, by its expand button or by a swipe, and sends a reply. The
 * shared PostedNotifications posts the notification, connects the listener and is disconnected
 * after each test. Sent replies are read back from the broadcasts the application recorded,
 * filtered by the reply intent's action.
 */
package actions

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.notification.PostedNotifications
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActionsDialogTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own notification
     * system, disconnected after it.
     */
    private val system = PostedNotifications()

    @After
    fun disconnect() = system.disconnect()

    @Test
    fun theAppsPopupListsItsNotificationsAndAnswersFromTheQuickReplyBox() {
        val activity = openAllAppsWithAChatMessage()

        // the notification row's expand button opens the app's popup
        rowWithText(activity, "Anna")!!.findViewById<View>(R.id.expand_button).performClick()
        val popup = activity.getReplyDialog()
        assertTrue("popup shows ${texts(popup.rootView)}",
            waitUntil { texts(popup.actionList).any { "Dinner tonight?" in it } })
        assertEquals("Chat", popup.rootView.findViewById<TextView>(R.id.header_text_view).text.toString())

        // an empty reply is not sent
        val send = popup.rootView.findViewById<View>(R.id.reply_button_send)
        assertEquals(View.VISIBLE, popup.rootView.findViewById<View>(R.id.reply_group).visibility)
        send.performClick()
        waitUntil { true }
        assertTrue(replies(activity).isEmpty())

        // the typed reply reaches the notification's reply intent as its RemoteInput result
        popup.editText.setText("On my way")
        send.performClick()
        assertTrue(waitUntil { replies(activity).isNotEmpty() })
        // getResultsFromIntent reads the results bundle carried by the broadcast; reply_text is
        // the key the RemoteInput was built with in openAllAppsWithAChatMessage.
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies(activity).single())!!
            .getCharSequence("reply_text").toString())
        // After a reply is sent, the reply box is empty again.
        assertFalse(popup.editText.text.isNotEmpty())
    }

    @Test
    fun aSwipeOnTheAppsRowOpensItsPopupWhoseReplyReachesTheNotification() {
        val activity = openAllAppsWithAChatMessage()

        // a finger swipes the app's row to the end: its popup opens
        swipeToTheEnd(homeList(activity), rowWithText(activity, "Anna")!!)
        val popup = activity.getReplyDialog()
        assertTrue("popup shows ${texts(popup.rootView)}",
            waitUntil { texts(popup.actionList).any { "Dinner tonight?" in it } })
        assertEquals("Chat", popup.rootView.findViewById<TextView>(R.id.header_text_view).text.toString())

        popup.editText.setText("On my way")
        popup.rootView.findViewById<View>(R.id.reply_button_send).performClick()
        assertTrue(waitUntil { replies(activity).isNotEmpty() })
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies(activity).single())!!
            .getCharSequence("reply_text").toString())
    }

    /** A finger moves slowly from the start of [row] a third of the list's width to the end (a frame is drawn at each step), then lifts. */
    private fun swipeToTheEnd(list: View, row: View) {
        // The finger moves along the row's vertical middle, starting at x = 10.
        val y = row.top + row.height / 2f
        val frame = Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y, 0))
        for (i in 1..10) {
            // Step i moves to 10 + i × width / 30, so ten steps 50 ms apart cover a third of the
            // width; a 900 px list ends at x = 310. At each step the main looper runs 50 ms of
            // scheduled work and a frame is drawn.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, MotionEvent.ACTION_MOVE, 10f + i * list.width / 30f, y, 0))
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            list.draw(frame)
        }
        // The lift comes 600 ms after the down, 100 ms after the last move, at that move's x (10 +
        // width / 3).
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600L, MotionEvent.ACTION_UP, 10f + list.width / 3f, y, 0))
    }

    /** Home's list of all apps with Chat, whose notification from Anna has a reply action. */
    private fun openAllAppsWithAChatMessage(): HomeActivity {
        installApp("com.example.chat", "Chat")
        val activity = system.openAllAppsWithDots()
        system.connectListener()
        // FLAG_MUTABLE lets the system fill in the RemoteInput results when the reply is sent.
        val reply = PendingIntent.getBroadcast(context, 3, Intent("com.example.chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        // The block adds a Reply action whose RemoteInput result key is reply_text; "Anna" and
        // "Dinner tonight?" are the texts the tests look for.
        system.post("com.example.chat", 7, "Anna", "Dinner tonight?") {
            addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("reply_text").setLabel("Reply").build())
                .build())
        }
        // Waits for a row showing Anna to reach the home list before any test touches it.
        waitUntil { rowWithText(activity, "Anna") != null }
        return activity
    }

    /**
     * The application's shadow keeps every broadcast intent; only those with the chat's reply
     * action count as replies.
     */
    private fun replies(activity: HomeActivity): List<Intent> =
        shadowOf(activity.application).broadcastIntents.filter { it.action == "com.example.chat.REPLY" }
}
