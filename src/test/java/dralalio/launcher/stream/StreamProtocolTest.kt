/*
 * Drives the stream's WebSocket protocol over a real OkHttp socket to StreamServer, taking the
 * steps StreamModel takes without building it. Each request is encoded with encodeRequest, and the
 * next text frame the listener queued is decoded polymorphically into a WebSocketResponse. setUp
 * seeds two posts, starts the server, waits for the socket to open and builds an in-memory Room
 * database from StreamTestDatabase. Posts are stored through PostVoteDaoImpl and rebuilt as
 * ClientPost values to compare with what was fetched.
 */
package dralalio.launcher.stream

import android.content.Context
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.encodeRequest
import dralalio.launcher.backend.model.common.webSocketMessages
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import servers.stream.StreamServer

/**
 * The stream's messages, post cache and vote counts against the stand-in stream server. StreamModel needs the
 * component graph, so this drives the same steps it takes: the post ids, each post (stored through the DAO and
 * read back as StreamModel's cache does), the votes, and a vote the server counts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StreamProtocolTest {

    /**
     * A plain Application, as the config sets it, so no launcher component graph is built.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same Json value encodes requests, decodes responses and rebuilds cached vote options, so
     * all three use the webSocketMessages module.
     */
    private val json = Json { serializersModule = webSocketMessages }
    private val server = StreamServer()
    private val client = OkHttpClient()
    /**
     * Each incoming frame is queued here, and request takes exactly one per call, so requests must
     * go one at a time; any unrequested frame would be read as the next answer.
     */
    private val received = LinkedBlockingQueue<String>()
    private lateinit var socket: WebSocket
    private lateinit var db: StreamTestDatabase

    @Before
    fun setUp() {
        // Post 2 is a pro-only poll with options 21 and 22.
        server.addPost(StreamServer.Post(1, "Dark mode is here", "article", 1_000L, content = "Try it"))
        server.addPost(StreamServer.Post(2, "Next feature?", "vote", 2_000L, proOnly = true,
            options = mapOf(21 to "Widgets", 22 to "Folders")))
        server.start()

        // The listener puts true on open and false on failure. poll returns null after 10 seconds,
        // so the assertion fails on a failed connection or a timeout alike.
        val opened = LinkedBlockingQueue<Boolean>()
        socket = client.newWebSocket(Request.Builder().url(server.url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.put(true) }
            override fun onMessage(webSocket: WebSocket, text: String) { received.put(text) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened.put(false) }
        })
        assertEquals(true, opened.poll(10, TimeUnit.SECONDS))

        // Main-thread queries are allowed, so the DAO can be called directly from the test thread.
        db = Room.inMemoryDatabaseBuilder(context, StreamTestDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() {
        // Closes with status 1000, the normal closure of the WebSocket standard, then ends
        // OkHttp's dispatcher threads.
        socket.close(1000, null)
        client.dispatcher.executorService.shutdown()
        server.close()
        db.close()
    }

    private fun request(request: WebSocketRequest): WebSocketResponse {
        // send returns false when the socket cannot take the message.
        assertTrue(socket.send(encodeRequest(request, json)))
        // Waits up to 10 seconds; on a timeout, the assertion names the request that got no
        // answer.
        val answer = received.poll(10, TimeUnit.SECONDS)
        assertNotNull("no answer to $request", answer)
        // The polymorphic serializer picks the response subclass registered in the module, and
        // callers cast to the type they expect.
        return json.decodeFromString(PolymorphicSerializer(WebSocketResponse::class), answer!!)
    }

    @Test
    fun fetchesStoresAndVotes() {
        // A time of 0 returns both ids; compare 5000 below, which returns none.
        val ids = request(GetAllPostIdsRequest(0L)) as GetAllPostIdsResponse
        assertEquals(200, ids.status)
        assertEquals(listOf(1, 2), ids.data)

        // Each post as StreamModel.handleMessage and HandleMessageContinuation take it
        val dao = PostVoteDaoImpl(db)
        // Each post is stored as a PostEntity, its options, if any, as VoteOptionEntity rows keyed
        // by option id and post id, and the post is kept as a ClientPost.
        val fetched = ids.data!!.map { id ->
            val response = request(GetPostByIdRequest(id)) as GetPostByIdResponse
            assertEquals(200, response.status)
            val post = response.data!!
            dao.addVote(PostEntity(post))
            post.voteOptions?.let { options -> dao.setComments(options.map { VoteOptionEntity(it.id, post.id, it.data.toString()) }) }
            ClientPost(post)
        }
        // The article and the poll come out of ClientPost with types 2 and 3.
        assertEquals(listOf(2, 3), fetched.map { it.type })
        assertEquals(listOf(21, 22), fetched[1].post.voteOptions!!.map { it.id })

        // The cache gives back the same posts (RefreshPostsCoroutine)
        val cached = dao.getVotes(ids.data!!).sortedBy { it.id }.map { ClientPost(it, dao.getComments(it.id), json) }
        assertEquals(fetched, cached)
        assertTrue(cached[1].post.proOnly)

        val before = request(GetVotesForPostRequest(2)) as GetVotesForPostResponse
        assertEquals(2, before.id)
        // The default of -1 tells a missing option apart from a zero count.
        assertEquals(0, before.voteData!!.get(22, -1))

        assertEquals(200, (request(VoteRequest(2, 22)) as VoteResponse).status)
        assertEquals(1, server.votesFor(22))
        assertEquals(0, server.votesFor(21))

        val after = request(GetVotesForPostRequest(2)) as GetVotesForPostResponse
        // Sets the counts as the model does after reading them.
        fetched[1].voteCounts = after.voteData
        assertEquals(1, fetched[1].voteCounts!!.get(22, -1))
        assertEquals(0, fetched[1].voteCounts!!.get(21, -1))

        // Nothing published since the last sync: no ids; a post gone from the server leaves the cache with its options
        assertEquals(emptyList<Int>(), (request(GetAllPostIdsRequest(5_000L)) as GetAllPostIdsResponse).data)
        // Keeps post 1 and drops post 2, and the next lines check that post 2's options are gone
        // with it.
        dao.removeComments(listOf(1))
        assertEquals(listOf(1), dao.getVotes(listOf(1, 2)).map { it.id })
        assertTrue(dao.getComments(2).isEmpty())
        // Post 1 has no stored options, so its rebuilt voteOptions is null.
        assertNull(ClientPost(dao.getVotes(listOf(1)).single(), dao.getComments(1), json).post.voteOptions)
    }
}

/** A Room database with the Post and VoteOption tables of [dralalio.launcher.savesystem.Database_Impl]. */
abstract class StreamTestDatabase : RoomDatabase()

/**
 * Room's in-memory builder looks up the database class name with the suffix _Impl, and finds this
 * class that way.
 */
class StreamTestDatabase_Impl : StreamTestDatabase() {

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Version 1 with an empty upgrade, so the schema is only ever made by onCreate.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Each option references its post, and updates and deletes of a post cascade to
                // its options.
                db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )")
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys = ON")
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // The name comes from the configuration, which the in-memory builder leaves without one.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Invalidation covers both tables.
     */
    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, "Post", "VoteOption")

    override fun clearAllTables() {}
}
