package dralalio.launcher.stream

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.ui.HomeActivity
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import servers.stream.StreamServer

/**
 * J27: StreamModel against the stand-in stream server. No line of the app starts or shows StreamModel, so the
 * test creates it (its own component) and hosts its post adapter in a list of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StreamModelTest {

    private val server = StreamServer()

    @After
    fun tearDown() {
        server.close()
    }

    private fun startModel(url: String): Pair<HomeActivity, StreamModel> {
        val activity = startHome()
        activity.appComponent.preferences.edit().putString("dralalio.launcher.key.STREAM_API_URL", url).commit()
        return activity to StreamModel(activity.application)
    }

    /** A list that shows the model's posts, as a screen would. */
    private fun show(activity: HomeActivity, model: StreamModel): RecyclerView {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = model.postList
        activity.addContentView(list, ViewGroup.LayoutParams(1080, 4000))
        relayout(list)
        return list
    }

    private fun relayout(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
    }

    private fun serverWithPosts(): StreamServer = server.apply {
        addPost(StreamServer.Post(1, "Dark mode is here", "article", 1_000L, content = "Try it"))
        addPost(StreamServer.Post(2, "Next feature?", "vote", 2_000L, options = mapOf(21 to "Widgets", 22 to "Folders")))
        start()
    }

    @Test
    fun fetchesStoresAndShowsThePostsTheServerHolds() {
        val (activity, model) = startModel(serverWithPosts().url)
        assertTrue(waitUntil { model.postList.itemCount == 3 })

        val dao = activity.appComponent.database.streamDao()
        // each post is stored after it is listed
        val stored = { Executors.newSingleThreadExecutor().submit(Callable { dao.getVotes(listOf(1, 2)) }).get() }
        assertTrue(waitUntil { stored().size == 2 })
        assertEquals(listOf("Dark mode is here", "Next feature?"), stored().map { it.title }.sorted())
        assertEquals("1,2", activity.appComponent.preferences.getString("dralalio.launcher.key.STREAM_POST_IDS", null))

        val list = show(activity, model)
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("Next feature?", "Dark mode is here", "Installed Niagara Launcher!")))
    }

    @Test
    fun aVoteIsSentAndTheCountsBecomeThoseTheServerCounted() {
        val (activity, model) = startModel(serverWithPosts().url)
        assertTrue(waitUntil { model.postList.itemCount == 3 })
        val list = show(activity, model)
        // the shown poll asks for its votes: none yet
        assertTrue(waitUntil { model.posts.get(2)?.voteCounts != null })
        assertEquals(0, model.posts.get(2).voteCounts!!.get(22, -1))

        relayout(list)
        val folders = findRadio(list, "Folders")!!
        folders.performClick()
        assertTrue(waitUntil { model.posts.get(2).voteCounts!!.get(22, -1) == 1 })
        assertEquals(1, server.votesFor(22))
        assertEquals(0, model.posts.get(2).voteCounts!!.get(21, -1))
    }

    @Test
    fun withTheServerDownTheModelDropsTheSocketAndConnectsAgainASecondLater() {
        // a port nothing listens on yet
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val (_, model) = startModel("http://127.0.0.1:$port/api")
        // the failure drops the socket and schedules the retry on the model's handler; the local post stays alone
        assertTrue(waitUntil { retryPending(model) && model.postList.itemCount == 1 })
        assertNull(model.webSocket)

        // the server comes up: the retry a second after the failure reaches it
        server.addPost(StreamServer.Post(1, "Dark mode is here", "article", 1_000L))
        server.start(port)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(waitUntil { model.postList.itemCount == 2 })
        assertNotNull(model.webSocket)
    }

    private fun retryPending(model: StreamModel): Boolean =
        Handler::class.java.getMethod("hasMessagesOrCallbacks").invoke(model.handler) as Boolean

    private fun findRadio(view: View, text: String): RadioButton? = when (view) {
        is RadioButton -> view.takeIf { text in it.text.toString() }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRadio(view.getChildAt(it), text) }
        else -> null
    }
}
