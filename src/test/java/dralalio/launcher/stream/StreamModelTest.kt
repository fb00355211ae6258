package dralalio.launcher.stream

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
import dralalio.launcher.ui.WallpaperManagerShadow
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import servers.stream.StreamServer

/** The community posts, opened from home by Settings > Community > Posts, against the stand-in stream server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StreamModelTest {

    private val server = StreamServer()

    @After
    fun tearDown() {
        server.close()
    }

    /** Points the app at the stream server at [url] and opens Settings > Community > Posts: the screen and its model. */
    private fun openPosts(url: String): Pair<StreamActivity, StreamModel> {
        val home = startHome()
        // commit writes synchronously, so the URL is in place before the settings and the model
        // read it.
        home.appComponent.preferences.edit().putString("dralalio.launcher.key.STREAM_API_URL", url).commit()
        val settings = openSettings(home)
        clickRow(settings, "Community")
        clickRow(settings, "Posts")
        // Clicking "Posts" starts the screen through home's application; the intent is taken from
        // there and then built as a real activity.
        val intent = shadowOf(home.application).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
        return screen to ViewModelProvider(screen)[StreamModel::class.java]
    }

    /** The screen's list, laid out again. */
    private fun list(screen: StreamActivity): RecyclerView {
        // The list is the only child of the content view.
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        ShadowLooper.idleMainLooper()
        return list
    }

    private fun serverWithPosts(): StreamServer = server.apply {
        addPost(StreamServer.Post(1, "Dark mode is here", "article", 1_000L, content = "Try it"))
        addPost(StreamServer.Post(2, "Next feature?", "vote", 2_000L, options = mapOf(21 to "Widgets", 22 to "Folders")))
        start()
    }

    @Test
    fun fetchesStoresAndShowsThePostsTheServerHoldsNewestFirst() {
        val (screen, model) = openPosts(serverWithPosts().url)
        // Three rows: the server's two posts plus the post the app shows without a server.
        assertTrue(waitUntil { model.postList.itemCount == 3 })

        val dao = model.app.database.streamDao()
        // each post is stored after it is listed
        val stored = { Executors.newSingleThreadExecutor().submit(Callable { dao.getVotes(listOf(1, 2)) }).get() }
        assertTrue(waitUntil { stored().size == 2 })
        assertEquals(listOf("Dark mode is here", "Next feature?"), stored().map { it.title }.sorted())
        // The stored ids are kept comma-joined in this order.
        assertEquals("1,2", model.app.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null))

        val titles = listOf("Installed Niagara Launcher!", "Next feature?", "Dark mode is here")
        // Expected order on screen: the local post, then 2 000 before 1 000, the newer created
        // time first.
        assertEquals(titles, texts(list(screen)).filter { it in titles })
    }

    @Test
    fun aPollShowsEachOptionOnceAndAfterAVoteTheResultBarsOfTheCountsTheServerHolds() {
        val (screen, model) = openPosts(serverWithPosts().url)
        assertTrue(waitUntil { model.postList.itemCount == 3 })
        // the shown poll asks for its votes (none yet) and is bound again with them: each option once
        assertTrue(waitUntil { model.posts.get(2)?.voteCounts != null })
        // -1 is the fallback for a missing option, so 0 means the option was counted and has no
        // votes.
        assertEquals(0, model.posts.get(2).voteCounts!!.get(22, -1))
        assertEquals(listOf("\"Widgets\"", "\"Folders\""), radios(pollRow(screen)).map { it.text.toString() })

        radios(pollRow(screen)).last().performClick()
        // the vote is counted and the counts read after it bind the row again: it shows the bars, not the options
        assertTrue(waitUntil { model.posts.get(2).voteCounts!!.get(22, -1) == 1 })
        assertEquals(1, server.votesFor(22))
        assertEquals(0, model.posts.get(2).voteCounts!!.get(21, -1))
        val row = pollRow(screen)
        val bars = row.findViewById<View>(R.id.stream_vote_results)
        assertEquals(View.VISIBLE, bars.visibility)
        // the bars take the options' height
        assertTrue(bars.height > 0)
        assertEquals(2, radios(row).size)
        assertTrue(radios(row).none { it.isShown })
    }

    @Test
    fun withTheServerDownTheModelDropsTheSocketAndConnectsAgainASecondLater() {
        // a port nothing listens on yet
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val (_, model) = openPosts("http://127.0.0.1:$port/api")
        // the failure drops the socket and schedules the retry on the model's handler; the local post stays alone
        assertTrue(waitUntil { retryPending(model) && model.postList.itemCount == 1 })
        assertNull(model.webSocket)

        // the server comes up: the retry a second after the failure reaches it
        server.addPost(StreamServer.Post(1, "Dark mode is here", "article", 1_000L))
        server.start(port)
        // Advances the looper one second, so the retry posted for a second after the failure runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(waitUntil { model.postList.itemCount == 2 })
        assertNotNull(model.webSocket)
    }

    private fun retryPending(model: StreamModel): Boolean =
        Handler::class.java.getMethod("hasMessagesOrCallbacks").invoke(model.handler) as Boolean

    /** The poll's row as the list shows it now (after the post above it, the newest). */
    private fun pollRow(screen: StreamActivity): View = list(screen).findViewHolderForAdapterPosition(1)!!.itemView

    /**
     * Collects radio buttons at any depth, in layout order.
     */
    private fun radios(view: View): List<RadioButton> = when (view) {
        is RadioButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { radios(view.getChildAt(it)) }
        else -> emptyList()
    }
}
