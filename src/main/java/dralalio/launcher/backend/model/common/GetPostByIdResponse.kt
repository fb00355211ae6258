/*
 * Models the "get_post" reply as a WebSocketResponse subtype: a status code plus a single Post,
 * which may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdResponse (
    @SerialName("status")
    override val status: Int,
    val data: Post?
) : WebSocketResponse() {
    companion object {
    }
}
