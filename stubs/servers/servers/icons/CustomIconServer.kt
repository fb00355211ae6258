// Stand-in for the custom-icon telemetry endpoint (POST https://app.example/api/custom-icons), which can't be had
// here. It accepts the uploads on a loopback port over okhttp's mockwebserver, answers 200 and keeps the JSON bodies
// it got. Tests only; never part of the app.
package servers.icons

import java.io.Closeable
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CustomIconServer : Closeable {

    private val server = MockWebServer()
    private val bodies = ArrayList<String>()

    /** The URL the app posts the custom icons to. */
    val url: String get() = server.url("/api/custom-icons").toString()

    /** The bodies of the uploads received so far, oldest first. */
    val received: List<String> get() = synchronized(bodies) { bodies.toList() }

    fun start(): CustomIconServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.path != "/api/custom-icons") return MockResponse().setResponseCode(404)
                synchronized(bodies) { bodies += request.body.readUtf8() }
                return MockResponse().setResponseCode(200)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() = server.shutdown()
}
