/*
 * Checks the JSON wire form: a request encodes with its "type" discriminator and its fields, and a
 * response decodes to the subclass that its "type" names.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class WebSocketMessagesTest {
    @Test
    fun requestsCarryTheirTypeAndResponsesDecodeByIt() {
        assertEquals("""{"type":"get_post","id":7}""", Json.encodeToString(WebSocketRequest.serializer(), GetPostByIdRequest(7)))

        val response = Json.decodeFromString(WebSocketResponse.serializer(),
            """{"type":"get_post_ids","status":200,"data":[3,5]}""")
        assertEquals(GetAllPostIdsResponse(200, listOf(3, 5)), response)
        assertEquals(200, response.status)
    }
}
