// Stand-in for the purchase-verification server (https://launcher.example/api: login, which signs a purchase in and
// answers with a JWT, and purchase-info), which can't be had here. It always refuses: login answers 403 and
// purchase-info 404, so no purchase is ever verified. It runs on a loopback port over okhttp's mockwebserver; the
// app's preference PURCHASE_API_URL points at it. Tests only; never part of the app.
package servers.purchase

import java.io.Closeable
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PurchaseServer : Closeable {

    private val server = MockWebServer()
    private val paths = ArrayList<String>()

    /** The base URL the app's requests go to in place of https://launcher.example/api. */
    val url: String get() = server.url("/api").toString()

    /** The paths of the requests the server was sent, oldest first. */
    val requests: List<String> get() = synchronized(paths) { paths.toList() }

    fun start(): PurchaseServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(paths) { paths += request.path ?: "" }
                return when (request.path) {
                    "/api/login" -> MockResponse().setResponseCode(403).setBody("{\"err\":\"purchase not valid\"}")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() = server.shutdown()
}
