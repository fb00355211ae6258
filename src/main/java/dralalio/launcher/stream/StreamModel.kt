/*
 * Keeps a stream of posts in sync with a server over one OkHttp WebSocket and exposes them through
 * postList. Opening the socket triggers a request for post ids, and incoming messages are decoded
 * polymorphically and dispatched by response type to update postIds, the posts cache and the list.
 * Requests only reach the server while webSocket is non-null, which the listener sets on open and
 * clears on close or failure. The refreshing flag is raised when an id refresh starts and lowered
 * once refreshPosts finishes.
 */
package dralalio.launcher.stream

import android.app.Application
import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.encodeRequest
import dralalio.launcher.backend.model.common.webSocketMessages
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class StreamModel(application: Application) : AndroidViewModel(application) {

    val app = LauncherApplication.getComponent(application)
    // The app's Json, knowing the stream's request and response classes
    internal val json = Json(app.settings) { serializersModule = webSocketMessages }
    /**
     * Holds the open socket only between onOpen and onClosed or onFailure, so a null here means
     * sendRequest reports failure.
     */
    internal var webSocket: WebSocket? = null

    private val webSocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Decoding and dispatch run in a coroutine on the app's scope.
            app.launch {
                handleMessage(text)
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            this@StreamModel.webSocket = webSocket
            // Each new connection first asks for the post ids, so the list follows every
            // reconnect.
            refreshPostIds()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            this@StreamModel.webSocket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            this@StreamModel.webSocket = null

            // Posts a ConnectApiReference for this model to the handler after a 1000 ms delay.
            handler.postDelayed(ConnectApiReference(this@StreamModel), 1000)
        }
    }

    /**
     * Built with no looper argument, so it uses the looper of the thread constructing the model.
     */
    internal val handler = Handler()

    /**
     * Ids from the last successful GetAllPostIdsResponse, in the order the server sent them.
     */
    internal val postIds = ArrayList<Int>()
    /**
     * Posts received from the server, keyed by post id so vote responses can find their post.
     */
    internal val posts = SparseArray<ClientPost>()

    private val refreshing = MutableLiveData<Boolean>()

    val postList = AppEnvironment(this)

    init {
        connect()

        // The local install post is added after connect starts, using the stored first start time.
        app.launch {
            val firstTime = withContext(Dispatchers.IO) {
                app.wallpaperManager.getFirstStartTime()
            }

            val post = ClientPost.createLocal("Installed Niagara Launcher!", firstTime)
            postList.posts.add(post)
        }
    }

    fun refreshPostIds() {
        refreshing.postValue(true)

        app.launch {
            // With no stored sync time, 0 is sent.
            val sinceTime = app.preferences.getLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", 0L)
            val req = GetAllPostIdsRequest(sinceTime)

            val result = sendRequest(req)

            // When the request cannot be sent, refreshPosts runs at once with no server reply.
            if (!result) {
                refreshPosts()
            }
        }
    }

    private suspend fun refreshPosts() {
        withContext(Dispatchers.IO, RefreshPostsCoroutine(this))

        // Lowers the flag raised in refreshPostIds.
        refreshing.value = false
    }

    fun connect() {
        // No socket is opened while an update is available.
        if (app.wallpaperManager.isUpdateAvailable()) {
            return
        }

        if (webSocket == null) {
            app.httpClient.newWebSocket(Request.Builder()
                    .url(app.preferences.getString("dralalio.launcher.key.STREAM_API_URL", null) ?: "https://stream-api.example/api")
                    .build(), webSocketListener)
        }
    }

    suspend fun handleMessage(msg: String) {
        val obj = withContext(Dispatchers.IO) {
            json.decodeFromString(PolymorphicSerializer(WebSocketResponse::class), msg)
        }

        // Only three response types are handled; any other decoded type is ignored.
        if (obj is GetAllPostIdsResponse) {
            when (obj.status) {
                200 -> {
                    postIds.clear()
                    postIds.addAll(obj.data.orEmpty())

                    // For ids [3, 7, 9] this gives "3,7,9".
                    val postIdsString = postIds.joinToString(",")

                    val editor = app.preferences.edit()
                    // An empty id list leaves the previously stored ids in place, while the sync
                    // time below is still updated.
                    if (postIds.isNotEmpty()) {
                        editor.putString("dralalio.launcher.key.STREAM_POST_IDS", postIdsString)
                    }
                    editor.putLong("dralalio.launcher.key.STREAM_LAST_SYNC_TIME", System.currentTimeMillis())
                    editor.apply()
                }
                400 -> {
                    throw RuntimeException("Implementation error - this should never happen")
                }
            }

            // Runs after any status other than 400, including unknown ones, which leave postIds
            // untouched.
            refreshPosts()
        } else if (obj is GetPostByIdResponse) {
            when (obj.status) {
                200 -> {
                    // A 200 response is expected to carry its post; a null here throws.
                    val post = obj.data!!

                    val clientPost = ClientPost(post)

                    // The same post is stored in the cache by id and appended to the visible list.
                    posts.put(post.id, clientPost)
                    postList.posts.add(clientPost)

                    withContext(Dispatchers.IO, HandleMessageContinuation(this, post))
                }
                400 -> {
                    throw RuntimeException("Implementation error - this should never happen")
                }
            }
        } else if (obj is GetVotesForPostResponse) {
            when (obj.status) {
                200 -> {
                    // Votes for a post not in the cache are dropped.
                    val post = posts.get(obj.id)
                    if (post != null) {
                        post.voteCounts = obj.voteData

                        val index = postList.posts.indexOf(post)
                        // Redraws only the row holding this post.
                        postList.notifyItemChanged(index)
                    }
                }
                400 -> {
                    throw RuntimeException("Implementation error - this should never happen")
                }
            }
        }
    }

    /** Sends the vote for [optionId] of post [postId], then asks for the votes the server has counted since. */
    fun vote(postId: Int, optionId: Int) {
        app.launch {
            if (sendRequest(VoteRequest(postId, optionId))) {
                sendRequest(GetVotesForPostRequest(postId))
            }
        }
    }

    internal suspend fun requestPost(id: Int) {
        sendRequest(GetPostByIdRequest(id))
    }

    fun requestVotesForPost(postId: Int) {
        app.launch {
            sendRequest(GetVotesForPostRequest(postId))
        }
    }

    /**
     * Encodes on the IO dispatcher; returns true only if a socket was open and OkHttp accepted the
     * message for sending.
     */
    private suspend fun sendRequest(request: WebSocketRequest): Boolean {
        val msg = withContext(Dispatchers.IO) {
            encodeRequest(request, json)
        }

        // Reads the field once, so a listener clearing it between the check and send cannot cause
        // a null call.
        val ws = webSocket
        return ws != null && ws.send(msg)
    }
}
