// Stand-in for the community stream server (the WebSocket at https://stream-api.example/api), which can't be had
// here. It speaks the same JSON messages on a loopback port over okhttp's mockwebserver: it holds posts, answers
// get_post_ids, get_post and get_votes, and counts the votes it is sent. Tests only; never part of the app.
package servers.stream

import java.io.Closeable
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StreamServer : Closeable {

    /** A post as the server keeps it; [options] maps each vote option id to its text. */
    class Post(
        val id: Int,
        val title: String,
        val type: String,
        val timestamp: Long,
        val proOnly: Boolean = false,
        val imgUrl: String? = null,
        val content: String? = null,
        val options: Map<Int, String> = emptyMap()
    )

    private val server = MockWebServer()
    private val posts = LinkedHashMap<Int, Post>()
    private val votes = HashMap<Int, Int>()

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.send(answer(text).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }

    /** The URL the app connects to: ws upgrade at /api on the loopback address. */
    val url: String get() = server.url("/api").toString()

    fun addPost(post: Post) = synchronized(this) {
        posts[post.id] = post
        post.options.keys.forEach { votes.putIfAbsent(it, 0) }
    }

    fun removePost(id: Int) = synchronized(this) {
        posts.remove(id)?.options?.keys?.forEach { votes.remove(it) }
    }

    fun votesFor(optionId: Int): Int = synchronized(this) { votes[optionId] ?: 0 }

    /** Starts serving on [port] of the loopback address (0: any free port). */
    fun start(port: Int = 0): StreamServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/api") MockResponse().withWebSocketUpgrade(listener)
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    override fun close() = server.shutdown()

    private fun answer(text: String): JsonObject = synchronized(this) {
        val request = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: IllegalArgumentException) {
            return buildJsonObject { put("type", "error"); put("status", 400) }
        }
        val type = request["type"]?.jsonPrimitive?.content
        val id = request["id"]?.jsonPrimitive?.intOrNull
        when (type) {
            // Every current post id when a post was published after `since`, none when nothing changed
            "get_post_ids" -> {
                val since = request["since"]?.jsonPrimitive?.longOrNull
                    ?: return reply(type, 400) { put("data", JsonNull) }
                val changed = posts.values.any { it.timestamp > since }
                reply(type, 200) {
                    put("data", buildJsonArray { if (changed) posts.keys.forEach { add(JsonPrimitive(it)) } })
                }
            }
            "get_post" -> {
                if (id == null) return reply(type, 400) { put("data", JsonNull) }
                val post = posts[id] ?: return reply(type, 404) { put("data", JsonNull) }
                reply(type, 200) { put("data", post.toJson()) }
            }
            "get_votes" -> {
                if (id == null) return reply(type, 400) { put("id", 0); put("voteData", JsonNull) }
                val post = posts[id] ?: return reply(type, 404) { put("id", id); put("voteData", JsonNull) }
                reply(type, 200) {
                    put("id", id)
                    put("voteData", buildJsonObject { post.options.keys.forEach { put(it.toString(), votes[it] ?: 0) } })
                }
            }
            "vote" -> {
                val postId = request["postId"]?.jsonPrimitive?.intOrNull
                val optionId = request["optionId"]?.jsonPrimitive?.intOrNull
                if (postId == null || optionId == null) return reply(type, 400) {}
                if (posts[postId]?.options?.containsKey(optionId) != true) return reply(type, 404) {}
                votes[optionId] = (votes[optionId] ?: 0) + 1
                reply(type, 200) {}
            }
            else -> reply(type ?: "error", 400) {}
        }
    }

    private inline fun reply(type: String, status: Int, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject {
            put("type", type)
            put("status", status)
            body()
        }

    private fun Post.toJson(): JsonElement = buildJsonObject {
        put("id", id)
        put("title", title)
        put("type", type)
        put("proOnly", proOnly)
        put("timestamp", timestamp)
        put("imgUrl", imgUrl)
        put("content", content)
        put("voteOptions", if (options.isEmpty()) JsonNull else JsonArray(options.map { (optionId, text) ->
            buildJsonObject { put("id", optionId); put("data", text) }
        }))
    }
}
