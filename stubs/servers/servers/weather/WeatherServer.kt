// Stand-in for the launcher's weather backend (https://weather-api.example/api/weather), which can't be had here.
// On a loopback port (okhttp's mockwebserver) it answers GET ?lat=..&lon=..[&lang=..] with a WeatherResponse
// {timestamp, provider, forecast} whose forecast (OpenWeather One Call shape: current, minutely, hourly, daily) it
// takes from the forecast data file it is given: a JSON array of {"lat", "lon", "forecast"} entries, the entry within
// 0.01 degrees of the asked coordinates; 404 when there is none. Tests only; never part of the app.
package servers.weather

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class WeatherServer(private val forecastFile: File) : Closeable {

    private val server = MockWebServer()

    /** The coordinates of the requests answered so far, in order. */
    val requests: MutableList<Pair<Double, Double>> = mutableListOf()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val lat = url.queryParameter("lat")?.toDoubleOrNull() ?: return MockResponse().setResponseCode(400)
                val lon = url.queryParameter("lon")?.toDoubleOrNull() ?: return MockResponse().setResponseCode(400)
                synchronized(requests) { requests.add(lat to lon) }
                val forecast = forecastFor(lat, lon) ?: return MockResponse().setResponseCode(404)
                val body = buildJsonObject {
                    put("timestamp", System.currentTimeMillis())
                    put("provider", "openweather")
                    put("forecast", forecast)
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    private fun forecastFor(lat: Double, lon: Double): JsonObject? =
        Json.parseToJsonElement(forecastFile.readText()).jsonArray.map { it.jsonObject }.firstOrNull {
            abs(it.getValue("lat").jsonPrimitive.double - lat) < 0.01 && abs(it.getValue("lon").jsonPrimitive.double - lon) < 0.01
        }?.getValue("forecast")?.jsonObject

    /** The base URL the app's weather client is pointed at. */
    val url: String get() = server.url("/api/weather").toString()

    override fun close() = server.shutdown()
}
